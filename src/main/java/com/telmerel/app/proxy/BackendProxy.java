package com.telmerel.app.proxy;

import android.content.Context;
import android.location.Location;

import com.google.common.base.Strings;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telmerel.app.R;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Calls of the game's backend at the backend_url setting, one request each. A call that gets no
 * usable answer (backend down, an HTTP error, no JSON) returns its failure value instead of
 * throwing: false, null, an empty array, 0 credits or a negative number.
 */
public final class BackendProxy {

	/**
	 * purchaseCreditByCard's answer when the card could not be checked at all.
	 */
	private static final int CARD_CHECK_FAILED = -4;

	private static final OkHttpClient client = new OkHttpClient();

	//---------------------------------------------------------------------------------------------
	// User
	//---------------------------------------------------------------------------------------------
	/**
	 * Without an invitation there is nothing to record, and no request is made.
	 */
	public static boolean updateInviter(Context context, String userID, String invitationID) {
		if (Strings.isNullOrEmpty(invitationID)) {
			return true;
		}
		return isOk(post(context, "updateInviter", "userID", userID, "invitationID", invitationID));
	}

	public static boolean updateUser(Context context, String userID, String fullName, String email, String invitationID) {
		return isOk(post(context, "updateUser",
				"userID", userID, "fullName", fullName, "email", email, "invitationID", invitationID));
	}

	/**
	 * The user's credit balance as the backend keeps it, 0 when it gives none.
	 */
	public static int getUserCredits(Context context, String userID, String fullName, String email) {
		JSONObject result = get(context, "userCredits", null, "userID", userID, "fullName", fullName, "email", email);
		return isOk(result) ? result.optInt("credits", 0) : 0;
	}

	/**
	 * Stores the user's new credit balance.
	 */
	public static boolean userPurchasedCredit(Context context, String userID, int credits) {
		return isOk(post(context, "storeCredits", "userID", userID, "credits", String.valueOf(credits)));
	}

	/**
	 * Returns the credits of the card, or -1 for an unknown user, -2 for an unknown card, -3 for
	 * a card already used and another negative number when the card could not be checked.
	 */
	public static int purchaseCreditByCard(Context context, String userID, String cardID) {
		JSONObject result = post(context, "redeemCard", "userID", userID, "cardID", cardID);
		if (result == null) {
			return CARD_CHECK_FAILED;
		}
		int err = result.optInt("err", CARD_CHECK_FAILED);
		if (err == 0) {
			return result.optInt("credits", CARD_CHECK_FAILED);
		}
		return err < 0 ? err : CARD_CHECK_FAILED;
	}

	/**
	 * In-app billing product IDs mapped to the credits each one buys, null without an answer.
	 */
	public static HashMap<String,Integer> getProductIDs(Context context) {
		JSONObject result = get(context, "products", null);
		JSONObject products = result == null ? null : result.optJSONObject("products");
		if (products == null) {
			return null;
		}
		HashMap<String,Integer> map = new HashMap<>();
		Iterator<String> productIDs = products.keys();
		while (productIDs.hasNext()) {
			String productID = productIDs.next();
			map.put(productID, products.optInt(productID));
		}
		return map;
	}

	//---------------------------------------------------------------------------------------------
	// Lists
	//---------------------------------------------------------------------------------------------
	/**
	 * Returns {banner image URL, form URL} of the ad line for this language and place, or an empty
	 * array when there is none. The location's accuracy is the search radius in meters.
	 */
	public static String[] getAdLine(Context context, String userID, String language, Location location) {
		JSONObject result = get(context, "adLine", location, "userID", userID, "language", language);
		if (isOk(result)) {
			String bannerUrl = result.optString("bannerUrl");
			String formUrl = result.optString("formUrl");
			if (!Strings.isNullOrEmpty(bannerUrl) && !Strings.isNullOrEmpty(formUrl)) {
				return new String[] { bannerUrl, formUrl };
			}
		}
		return new String[0];
	}

	/**
	 * Returns {"games":[...]}: the games in this language within the location's accuracy (the
	 * search radius in meters) of the location, or only the game with gameID when it is given.
	 * "purchased" is set for the user. Null without an answer.
	 */
	public static JSONObject getGames(Context context, String userID, String language, String gameID, Location location) {
		JSONObject result = get(context, "games", location,
				"userID", userID, "language", language, "gameID", gameID);
		return result != null && result.optJSONArray("games") != null ? result : null;
	}

	/**
	 * Returns {"languages":[{languageName, languageCode}]}, null without an answer.
	 */
	public static JSONObject getAvailableLanguages(Context context, String userID) {
		JSONObject result = get(context, "languages", null, "userID", userID);
		return result != null && result.optJSONArray("languages") != null ? result : null;
	}

	//---------------------------------------------------------------------------------------------
	// Game
	//---------------------------------------------------------------------------------------------
	public static boolean rateGame(Context context, String userID, String gameID, int rating, String comment, String language) {
		return isOk(post(context, "rateGame", "userID", userID, "gameID", gameID,
				"rating", String.valueOf(rating), "comment", comment, "language", language));
	}

	/**
	 * Counts one more play of the game.
	 */
	public static boolean gameStarted(Context context, String gameID) {
		return isOk(post(context, "gameStarted", "gameID", gameID));
	}

	/**
	 * Records that the user bought the game. The credit balance is stored separately, through
	 * userPurchasedCredit.
	 */
	public static boolean storeUserGamePurchase(Context context, String gameID, String userID, int price) {
		return isOk(post(context, "purchaseGame", "gameID", gameID, "userID", userID, "price", String.valueOf(price)));
	}

	/**
	 * Size in bytes of the game's zip, -1 when the backend does not give it to this user.
	 */
	public static long getContentSize(Context context, String userID, String gameID, String lang) {
		JSONObject result = get(context, "contentSize", null, "userID", userID, "gameID", gameID, "lang", lang);
		return isOk(result) ? result.optLong("size", -1) : -1;
	}

	/**
	 * The game's zip as a stream the caller closes, null when the backend does not give it to this
	 * user.
	 */
	public static InputStream getContent(Context context, String userID, String gameID, String lang) {
		try {
			Request request = new Request.Builder()
					.url(url(context, "content", null, "userID", userID, "gameID", gameID, "lang", lang))
					.get()
					.build();
			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				return response.body().byteStream();
			}
			response.body().close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	//---------------------------------------------------------------------------------------------
	// Requests
	//---------------------------------------------------------------------------------------------
	/**
	 * Posts the form of name, value pairs (null values are left out) to the backend path and
	 * returns the answer's JSON, or null. Also used by AuthProxy.
	 */
	static JSONObject post(Context context, String path, String... params) {
		try {
			FormEncodingBuilder form = new FormEncodingBuilder();
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (params[i + 1] != null) {
					form.add(params[i], params[i + 1]);
				}
			}
			Request request = new Request.Builder()
					.url(url(context, path, null))
					.post(form.build())
					.build();
			return execute(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static JSONObject get(Context context, String path, Location location, String... params) {
		try {
			Request request = new Request.Builder()
					.url(url(context, path, location, params))
					.get()
					.build();
			return execute(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The backend URL of the path with the name, value pairs as query parameters (null values are
	 * left out) and, for a location, its latitude, longitude and accuracy as the radius.
	 */
	private static HttpUrl url(Context context, String path, Location location, String... params) {
		HttpUrl.Builder builder = HttpUrl.parse(context.getString(R.string.backend_url))
				.newBuilder()
				.addPathSegment(path);
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null) {
				builder.addQueryParameter(params[i], params[i + 1]);
			}
		}
		if (location != null) {
			builder.addQueryParameter("latitude", String.valueOf(location.getLatitude()));
			builder.addQueryParameter("longitude", String.valueOf(location.getLongitude()));
			if (location.hasAccuracy()) {
				builder.addQueryParameter("radius", String.valueOf(location.getAccuracy()));
			}
		}
		return builder.build();
	}

	private static JSONObject execute(Request request) throws Exception {
		Response response = client.newCall(request).execute();
		String body = response.body().string();
		return response.code() == 200 ? new JSONObject(body) : null;
	}

	private static boolean isOk(JSONObject result) {
		return result != null && result.optInt("err", -1) == 0;
	}
}
