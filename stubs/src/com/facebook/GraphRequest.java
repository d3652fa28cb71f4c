// Stand-in for the Facebook login SDK: the "me" request, answered from the access token's account on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers from the token with no network call, and with no "fields" parameter gives all five
 * fields, where the Graph API gives only id and name; executeAsync returns no task.
 */
public final class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private static final String[] ME_FIELDS = { "id", "name", "email", "first_name", "last_name" };

	private final AccessToken mAccessToken;
	private final GraphJSONObjectCallback mCallback;
	private Bundle mParameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		mAccessToken = accessToken;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		if (accessToken == null)
			throw new FacebookException("no access token");
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters == null ? new Bundle() : parameters;
	}

	public void executeAsync() {
		final JSONObject object = buildMe();
		final GraphResponse response = new GraphResponse(this, object);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null)
					mCallback.onCompleted(object, response);
			}
		});
	}

	/** The account of the token, limited to the "fields" parameter when one is set. */
	private JSONObject buildMe() {
		String name = mAccessToken.getName();
		int space = name.lastIndexOf(' ');
		String firstName = space < 0 ? name : name.substring(0, space);
		String lastName = space < 0 ? "" : name.substring(space + 1);
		String[] values = { mAccessToken.getUserId(), name, mAccessToken.getEmail(), firstName, lastName };

		String fields = mParameters.getString("fields");
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < ME_FIELDS.length; i++) {
				if (fields == null || isRequested(fields, ME_FIELDS[i]))
					object.put(ME_FIELDS[i], values[i]);
			}
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
		return object;
	}

	private static boolean isRequested(String fields, String field) {
		for (String requested : fields.split(",")) {
			if (requested.trim().equals(field))
				return true;
		}
		return false;
	}
}
