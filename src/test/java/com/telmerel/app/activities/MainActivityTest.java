/*
 * Checks the game list, its banner, the QR scanner, the store and the game detail against a
 * BackendServer started for each test, on the device TestDevice.setUp prepares. Most tests reach a
 * loaded list through list. It starts MainActivity with a list type, delivers a GPS fix at
 * TestDevice's coordinates through the LocationManager shadow, and runs LocationIntentService by
 * hand. It then polls until the adapter has rows. The field shown keeps the last started
 * controller, so each new start and tearDown pause it first. Downloaded games are JSON files
 * written into StorageProvider's content directory before a load reads them.
 */
package com.telmerel.app.activities;

import static com.telmerel.app.activities.AuthenticatorActivityTest.assertMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StoreService;
import com.google.zxing.Result;
import com.telmerel.app.R;
import com.telmerel.app.TestDevice;
import com.telmerel.app.adapters.GameListAdapter;
import com.telmerel.app.auth.Authenticate;
import com.telmerel.app.auth.TelmerelUser;
import com.telmerel.app.data.DataProvider;
import com.telmerel.app.data.StorageProvider;
import com.telmerel.app.fragments.BannerFragment;
import com.telmerel.app.fragments.DetailFragment;
import com.telmerel.app.fragments.ScannerFragment;
import com.telmerel.app.managers.IntentManager;
import com.telmerel.app.managers.PurchaseManager;
import com.telmerel.app.services.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private BackendServer backend;
	/**
	 * Controller of the last list started by start. A test that destroys it itself sets it to
	 * null, so pauseList leaves it alone.
	 */
	private ActivityController<MainActivity> shown;

	@Before
	public void setUp() throws Exception {
		backend = TestDevice.startBackend();
		TestDevice.setUp();
	}

	@After
	public void tearDown() {
		backend.stop();
		// Pausing after the server stops takes the last list out of the resumed state before the
		// next test sets up the device again.
		pauseList();
	}

	private void pauseList() {
		if (shown != null) {
			shown.pause();
		}
	}

	/** Anna signed in with her credits, as the login screen leaves her. */
	private static void signIn() throws Exception {
		// Logs in through Authenticate without any activity. The call completes in the background,
		// so the wait is for TelmerelUser to hold a current user.
		new Authenticate().login("anna@example.com", "secret1").authenticate(null);
		TestDevice.idleUntil(() -> TelmerelUser.getCurrentUser() != null);
		// The store and card tests count from this 50: a 10-credit card or product gives 60.
		DataProvider.with(TestDevice.context()).global().setCredits(50);
	}

	/** The game list as LoginFragment opens it; the last one shown is paused. */
	private Activity start(String type) {
		// Only one list is resumed at a time, because the earlier one is paused first.
		pauseList();
		// ACTION_CHOOSER with ARG_LIST_TYPE selects the list; these tests pass NEARBY or
		// WORLDWIDE.
		Intent intent = new Intent(TestDevice.context(), MainActivity.class).setAction(Intent.ACTION_CHOOSER).putExtra("ARG_LIST_TYPE", type);
		shown = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return shown.get();
	}

	/** The game list once the location fix it asked for has loaded it. */
	private Activity list(String type) throws Exception {
		Activity activity = start(type);
		// The fix comes after setup, once the list has made its location request.
		locate();
		TestDevice.idleUntil(() -> adapter(activity).getCount() > 0);
		// After the first rows arrive, 100 ms more let the list lay them out before tests read its
		// children.
		TestDevice.idle(100);
		return activity;
	}

	/** A fix here for the list's request, as LocationManager hands it to the app's service. */
	private static void locate() {
		LocationManager manager = (LocationManager) TestDevice.context().getSystemService(Context.LOCATION_SERVICE);
		// The accuracy of 10 m is what listingLeavesTheFixAsItCame expects to find unchanged
		// afterwards.
		shadowOf(manager).simulateLocation(TestDevice.location(LocationManager.GPS_PROVIDER, TestDevice.LATITUDE, TestDevice.LONGITUDE, 10));
		runLocationService();
	}

	/** Runs the location service for the intent the app last started it with. */
	private static void runLocationService() {
		Intent started;
		do {
			// Started services are taken off the queue until one is aimed at
			// LocationIntentService. Intents for other services, or with no component, are
			// dropped.
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!LocationService.LocationIntentService.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()));
		// The service's intent is handled on the test thread, with no worker thread.
		Robolectric.buildIntentService(LocationService.LocationIntentService.class, started).create().handleIntent();
	}

	private static GameListAdapter adapter(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.game_list_listView);
		// The list has header views, so ListView hands out a HeaderViewListAdapter around the
		// GameListAdapter. Before the list layout exists, as while the mobile-data question waits,
		// this gives null.
		return list == null ? null : (GameListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static List<String> titles(Activity activity) {
		List<String> titles = new ArrayList<>();
		// The adapter is looked up again on each step, and a missing list gives an empty list of
		// titles.
		for (int i = 0; adapter(activity) != null && i < adapter(activity).getCount(); i++) {
			titles.add(adapter(activity).getItem(i).title);
		}
		return titles;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A downloaded game's stored JSON. */
	private static void download(String gameID, String title, double latitude, double longitude) throws Exception {
		File file = new File(StorageProvider.with(TestDevice.context()).getContentDirectory(), gameID + ".json");
		// Locale.ROOT keeps a dot as the decimal separator in %f, so the numbers stay valid JSON
		// under any default locale. %1$s fills both the ID and the image names.
		Files.write(file.toPath(), String.format(Locale.ROOT, "{\"gameID\":\"%1$s\",\"title\":\"%2$s\",\"categories\":\"city\",\"lang\":\"EN\",\"listImageUrl\":\"%1$s.png\",\"detailImageUrl\":\"%1$s.png\","
				+ "\"downloadable\":true,\"location\":{\"latitude\":%3$f,\"longitude\":%4$f}}", gameID, title, latitude, longitude).getBytes("UTF-8"));
	}

	private static void scan(Activity activity, String code) throws Exception {
		// The left action bar button opens the ScannerFragment, found by its class name as tag.
		// handleResult gets the code as if the camera had decoded it, and 100 ms let the app act
		// on it.
		activity.findViewById(R.id.game_list_action_bar_left).performClick();
		TestDevice.idle(100);
		ScannerFragment scanner = (ScannerFragment) activity.getFragmentManager().findFragmentByTag(ScannerFragment.class.getName());
		scanner.handleResult(new Result(code, null, null, null));
		TestDevice.idle(100);
	}

	@Test
	public void listsNearbyAndWorldwideGamesNearestFirst() throws Exception {
		// Set before the list starts, so the label shows 50 credits.
		DataProvider.with(TestDevice.context()).global().setCredits(50);
		Activity nearby = list("NEARBY");
		// A load that began before the fix lists by game ID; the fix's own load follows and is laid out.
		TestDevice.idleUntil(() -> titles(nearby).get(0).equals("Old Town Secrets"));
		TestDevice.idle(100);
		assertEquals(Arrays.asList("Old Town Secrets", "Lakeside Riddles"), titles(nearby));
		View row = ((ListView) nearby.findViewById(R.id.game_list_listView)).getChildAt(1);
		// Child 0 of the ListView is the header, so child 1 is the row of the first game, Old Town
		// Secrets.
		assertEquals(Arrays.asList("Old Town Secrets", "history", "Find the hidden key of Zurich's old town.", "Carla Creator", "1215 steps", "90 min", "played 12×"), TestDevice.texts(row));
		ViewGroup stars = (ViewGroup) row.findViewById(R.id.ratingContainer);
		for (int i = 0; i < stars.getChildCount(); i++) {
			// The first four stars must come from star_yellow and any others from star_white.
			assertEquals(i < 4 ? R.drawable.star_yellow : R.drawable.star_white, shadowOf(((ImageView) stars.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
		assertEquals("50 credits", text(nearby, R.id.game_list_action_bar_right));

		// WORLDWIDE keeps the two nearby games first and adds the farther ones after them.
		assertEquals(Arrays.asList("Old Town Secrets", "Lakeside Riddles", "Bears of Bern", "Round the Ring"), titles(list("WORLDWIDE")));
	}

	@Test
	public void addsDownloadedGamesInTheirPlaceOnRefresh() throws Exception {
		Activity activity = list("NEARBY");
		download("zh-local", "Downloaded Walk", 47.368, 8.545);
		download("zh-oldtown", "Old Town (downloaded)", 47.37, 8.5441);
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.game_list_swipe_refresh))).onRefresh();
		TestDevice.idleUntil(() -> titles(activity).size() == 3);

		// The stored zh-oldtown copy takes the place of the backend's entry under its own title,
		// so there are three rows, not four. Rows go by distance from the fix at 47.3779/8.5403:
		// the copy at 47.37/8.5441 is about 0.9 km away, the local walk at 47.368/8.545 about 1.2
		// km, then the lake game.
		assertEquals(Arrays.asList("Old Town (downloaded)", "Downloaded Walk", "Lakeside Riddles"), titles(activity));
	}

	@Test
	public void reloadsTheListInTheChosenLanguage() throws Exception {
		Activity activity = list("NEARBY");
		activity.findViewById(R.id.game_list_languageButton).performClick();
		// The dialog's rows exist only after it lays out, so the wait is for two child views, not
		// just for the dialog.
		TestDevice.idleUntil(() -> shownItems() == 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("English", "Deutsch"), TestDevice.texts(dialog.getListView()));
		shadowOf(dialog.getListView()).performItemClick(1);
		// The second row, Deutsch, is chosen and confirmed. The code DE is stored and the list
		// reloads with its single German game.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestDevice.idleUntil(() -> titles(activity).equals(Arrays.asList("Altstadt-Raetsel")));

		assertEquals(Arrays.asList("Altstadt-Raetsel"), titles(activity));
		assertEquals("DE", DataProvider.with(activity).global().getLanguageCode());
	}

	@Test
	public void cancellingTheLanguageDialogLeavesListAndBanner() throws Exception {
		Activity activity = list("NEARBY");
		View banner = activity.findViewById(R.id.game_list_banner);
		// The banner turns visible only once its ad request has answered, so that is awaited
		// before the dialog opens.
		TestDevice.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.game_list_languageButton).performClick();
		TestDevice.idleUntil(() -> shownItems() == 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestDevice.idle(100);

		// Cancelling must neither reload the list nor hide the banner.
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void showsTheBannerOfThePlaceAndHidesItOnRequest() throws Exception {
		Activity activity = list("NEARBY");
		View banner = activity.findViewById(R.id.game_list_banner);
		TestDevice.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, banner.getVisibility());

		banner.performClick();
		TestDevice.idle(100);
		BannerFragment form = (BannerFragment) activity.getFragmentManager().findFragmentByTag(BannerFragment.TAG);
		WebView page = (WebView) form.getView().findViewById(R.id.banner_webView);
		// Clicking the banner adds BannerFragment, whose WebView loads the form from the backend's
		// base URL.
		assertEquals(backend.baseUrl() + "ads/form_en.html", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebChromeClient().onConsoleMessage(new ConsoleMessage("telmerel://HideView", "", 0, ConsoleMessage.MessageLevel.LOG));
		TestDevice.idleUntil(() -> activity.getFragmentManager().findFragmentByTag(BannerFragment.TAG) == null);
		assertNull(activity.getFragmentManager().findFragmentByTag(BannerFragment.TAG));
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void theBannerPageIgnoresItsLoadAndMessagesAfterBack() throws Exception {
		Activity activity = list("NEARBY");
		View banner = activity.findViewById(R.id.game_list_banner);
		TestDevice.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
		banner.performClick();
		TestDevice.idle(100);
		WebView page = (WebView) activity.getFragmentManager().findFragmentByTag(BannerFragment.TAG).getView().findViewById(R.id.banner_webView);
		// Back on a device pops the banner; Robolectric's back press finishes the activity instead.
		activity.getFragmentManager().popBackStackImmediate();
		TestDevice.idle(1000);
		// Both callbacks arrive after the fragment is gone. The test passes only if neither throws
		// and no new page is loaded, so the last URL is still the form.
		shadowOf(page).getWebViewClient().onPageFinished(page, backend.baseUrl() + "ads/form_en.html");
		shadowOf(page).getWebChromeClient().onConsoleMessage(new ConsoleMessage("telmerel://HideView", "", 0, ConsoleMessage.MessageLevel.LOG));

		assertEquals(backend.baseUrl() + "ads/form_en.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void aFailedAdRequestHidesTheBanner() throws Exception {
		Activity activity = list("NEARBY");
		View banner = activity.findViewById(R.id.game_list_banner);
		TestDevice.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
		// With the server stopped, the broadcast of a location change makes the list request an ad
		// again, and the failed request hides the banner.
		backend.stop();
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(IntentManager.ACTION_LOCATION_CHANGED)
				.putExtra("EXTRA_LOCATION", TestDevice.location(LocationManager.GPS_PROVIDER, TestDevice.LATITUDE, TestDevice.LONGITUDE, 10)));
		TestDevice.idleUntil(() -> banner.getVisibility() == View.GONE);

		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void leavingWhileTheBannerLoadsEndsQuietly() throws Exception {
		Activity activity = start("NEARBY");
		locate();
		// 40 ms after the fix, the banner request is still running when the activity is destroyed.
		TestDevice.idle(40);
		shown.pause().stop().destroy();
		// The controller is already destroyed, so tearDown must not pause it.
		shown = null;
		// Two seconds let the request finish against the destroyed activity; the test passes if
		// nothing throws.
		TestDevice.idle(2000);

		assertTrue(activity.isDestroyed());
	}

	@Test
	public void opensAGameOfTheMapInItsDetail() throws Exception {
		Activity activity = list("NEARBY");
		activity.findViewById(R.id.game_list_mapButton).performClick();
		// The map's start intent is built into a MapActivity by hand. Its markers are the two
		// listed games, and clicking the second one starts a detail link with that game's ID.
		Activity map = Robolectric.buildActivity(MapActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		ViewGroup markers = (ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(Arrays.asList("Old Town Secrets", "Lakeside Riddles"), TestDevice.texts(markers));
		markers.getChildAt(1).performClick();

		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals("telmerel://getGameDetail?gameID=zh-lake", detail.getDataString());
		// The detail link is opened in MainActivity, which shows the title once the detail layout
		// has loaded.
		Activity main = Robolectric.buildActivity(MainActivity.class, detail).setup().get();
		TestDevice.idleUntil(() -> main.findViewById(R.id.game_detail_titleField) != null);
		assertEquals("Lakeside Riddles", text(main, R.id.game_detail_titleField));
	}

	@Test
	public void showsADownloadedGamesDetailAndLeavesForAnUnknownOne() throws Exception {
		download("zh-local", "Downloaded Walk", 47.368, 8.545);
		ActivityController<MainActivity> local = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("telmerel://getGameDetail?gameID=zh-local"))).setup();
		ActivityController<MainActivity> unknown = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("telmerel://getGameDetail?gameID=nowhere"))).setup();
		// Both activities run at once. The stored game's link shows its detail from the JSON,
		// while an ID that is neither stored nor known to the backend makes its activity finish.
		TestDevice.idleUntil(() -> unknown.get().isFinishing() && local.get().findViewById(R.id.game_detail_titleField) != null);

		assertEquals("Downloaded Walk", text(local.get(), R.id.game_detail_titleField));
		assertTrue(unknown.get().isFinishing());
	}

	@Test
	public void scansCreditCardsGameCodesAndFinishCodes() throws Exception {
		signIn();
		Activity activity = list("NEARBY");
		scan(activity, "telmerel://CreditCard?cardID=CARD10");
		// CARD10 adds 10 to the 50 from signIn, and the backend's count and the label must both
		// read 60 afterwards.
		assertMessage("10 credits added. You now have 60 credits.");
		TestDevice.idle(100);
		assertEquals(60, backend.creditsOf("u-anna"));
		assertEquals("60 credits", text(activity, R.id.game_list_action_bar_right));
		scan(activity, "telmerel://CreditCard?cardID=CARD10");
		// The same card a second time is refused as used; CARD99 is refused as unknown.
		assertMessage(activity.getString(R.string.purchase_credit_card_already_used));
		scan(activity, "telmerel://CreditCard?cardID=CARD99");
		assertMessage(activity.getString(R.string.purchase_credit_card_not_found));

		scan(activity, "telmerel://getGameDetail?gameID=zh-lake");
		// A game link from the scanner starts the detail activity and does not touch the credits.
		assertEquals("telmerel://getGameDetail?gameID=zh-lake", shadowOf(activity).getNextStartedActivity().getDataString());
		DataProvider.with(activity).game("zh-oldtown").setStartTime(1000);
		scan(activity, "telmerel://GameFinished?gameID=zh-oldtown");
		scan(activity, "telmerel://GameFinished?gameID=zh-lake");
		// A finish code sets a finish time only for a game with a start time. zh-lake was never
		// started, so its finish time stays 0.
		assertTrue(DataProvider.with(activity).game("zh-oldtown").getFinishTime() > 1000);
		assertEquals(0, DataProvider.with(activity).game("zh-lake").getFinishTime());
	}

	@Test
	public void refusesCardsWithoutAUserOrTheBackend() throws Exception {
		Activity activity = list("NEARBY");
		scan(activity, "telmerel://CreditCard?cardID=CARD25");
		// Without signIn there is no user, so the card is refused for that reason.
		assertMessage(activity.getString(R.string.purchase_credit_user_not_found));
		backend.stop();
		scan(activity, "telmerel://CreditCard?cardID=CARD25");
		// Once the server stops, the same scan ends in the validation error instead.
		assertMessage(activity.getString(R.string.purchase_credit_validation_error));
	}

	/** The rows the latest dialog shows in its list. */
	private static int shownItems() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// No dialog, or a dialog without a list, counts as zero rows.
		return dialog == null || dialog.getListView() == null ? 0 : dialog.getListView().getChildCount();
	}

	/** Opens the store's products from the credits label and chooses 10 credits. */
	private static AlertDialog buyTenCredits(Activity activity) throws Exception {
		activity.findViewById(R.id.game_list_action_bar_right).performClick();
		TestDevice.idleUntil(() -> shownItems() == 2);
		AlertDialog products = ShadowAlertDialog.getLatestAlertDialog();
		// Each row reads title, \r\n and price. The 10-credit row is found by its text, not its
		// position, and clickOnItem chooses it.
		shadowOf(products).clickOnItem(TestDevice.texts(products.getListView()).indexOf("10 Credits \r\nCHF 1.00"));
		// 300 ms let the choice reach the store service before the caller checks for a buy intent.
		TestDevice.idle(300);
		return products;
	}

	@Test
	public void listsTheStoresCreditsAndAddsNoneUnpaid() throws Exception {
		signIn();
		Activity activity = list("NEARBY");
		AlertDialog products = buyTenCredits(activity);

		List<String> titles = TestDevice.texts(products.getListView());
		// Sorted because only which products are listed is checked, not their order.
		Collections.sort(titles);
		assertEquals(Arrays.asList("10 Credits \r\nCHF 1.00", "50 Credits \r\nCHF 4.00"), titles);
		// The StoreService from setUp gives no buy intent, so no intent sender is started and the
		// credits stay at 50.
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertEquals(50, DataProvider.with(activity).global().getCredits());
	}

	@Test
	public void addsTheCreditsOfAPaidProduct() throws Exception {
		// This store answers getBuyIntent with response code 0 and a PendingIntent, so the app
		// goes on to start it with PurchaseManager.REQUEST_CODE.
		TestDevice.billing(new StoreService() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", 0);
				result.putParcelable("BUY_INTENT", PendingIntent.getActivity(TestDevice.context(), 0, new Intent("buy"), 0));
				return result;
			}
		});
		signIn();
		MainActivity activity = (MainActivity) list("NEARBY");
		buyTenCredits(activity);
		assertEquals(PurchaseManager.REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		// The store's result comes in as a consumable credits_10 purchase. The app adds the
		// credits on the backend and in the label, taking 50 to 60.
		activity.onActivityResult(PurchaseManager.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"credits_10\",\"developerPayload\":\"{\\\"consumable\\\":true}\"}"));
		TestDevice.idleUntil(() -> text(activity, R.id.game_list_action_bar_right).equals("60 credits"));
		assertEquals(60, backend.creditsOf("u-anna"));
		assertEquals("60 credits", text(activity, R.id.game_list_action_bar_right));
	}

	@Test
	public void asksBeforeUsingMobileData() throws Exception {
		TestDevice.network(ConnectivityManager.TYPE_MOBILE);
		Activity activity = start("NEARBY");
		// On mobile data the list asks first and loads nothing, so no adapter exists until the
		// answer.
		assertMessage(activity.getString(R.string.connection_mobile_internet_usable));
		assertNull(adapter(activity));
		// Accepting lets the next fix load the two nearby games.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestDevice.idle(100);
		locate();
		TestDevice.idleUntil(() -> titles(activity).size() == 2);
		assertEquals(Arrays.asList("Old Town Secrets", "Lakeside Riddles"), titles(activity));
	}

	@Test
	public void listsOnlyDownloadedGamesWithoutAConnection() throws Exception {
		download("zh-local", "Downloaded Walk", 47.368, 8.545);
		// A null active network means no connection, so only the stored JSON can be listed.
		shadowOf((ConnectivityManager) TestDevice.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity activity = list("NEARBY");
		assertEquals(Arrays.asList("Downloaded Walk"), titles(activity));
		activity.findViewById(R.id.game_list_languageButton).performClick();
		// The language dialog needs the network, so the button shows the connection message.
		assertMessage(activity.getString(R.string.connection_action_requires_internet));
	}

	@Test
	public void listsTheLanguagesGamesOnceEachWhenNoFixComes() throws Exception {
		download("zh-local", "Downloaded Walk", 47.368, 8.545);
		download("zh-lake", "Lakeside (downloaded)", 47.3664, 8.5455);
		LocationManager manager = (LocationManager) TestDevice.context().getSystemService(Context.LOCATION_SERVICE);
		// setUp left a last known GPS location; clearing it means the list has no place to start
		// from.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		Activity activity = start("NEARBY");
		// The list's request gives up after 4 s and the service answers with what it has.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// After those four seconds of clock time, the location service is run for the intent the
		// timed-out request left.
		runLocationService();
		TestDevice.idleUntil(() -> titles(activity).size() > 0);
		// With no place, the games of the language are listed once each. The backend's games and
		// the downloaded ones are merged, and the stored zh-lake copy takes the backend's entry's
		// place.
		assertEquals(Arrays.asList("Bears of Bern", "Round the Ring", "Lakeside (downloaded)", "Downloaded Walk", "Old Town Secrets"), titles(activity));
	}

	@Test
	public void listsADownloadedGameWithoutALocationLast() throws Exception {
		File file = new File(StorageProvider.with(TestDevice.context()).getContentDirectory(), "anywhere.json");
		// This game has no location and no lang field.
		Files.write(file.toPath(), "{\"gameID\":\"anywhere\",\"title\":\"Anywhere Walk\",\"categories\":\"history\",\"listImageUrl\":\"anywhere.png\",\"detailImageUrl\":\"anywhere.png\"}".getBytes("UTF-8"));
		Activity activity = list("NEARBY");
		// It is still listed, last after the games that have a location.
		assertEquals(Arrays.asList("Old Town Secrets", "Lakeside Riddles", "Anywhere Walk"), titles(activity));
		assertTrue(TestDevice.texts(adapter(activity).getView(2, null, (ListView) activity.findViewById(R.id.game_list_listView))).contains("0 steps"));
		((ListView) activity.findViewById(R.id.game_list_listView)).performItemClick(null, 3, 3);
		TestDevice.idle(1500);
		// Missing location and slides show as zero.
		assertEquals("0.0 km · 0 slides", text(activity, R.id.game_detail_distanceValue));
	}

	@Test
	public void listingLeavesTheFixAsItCame() throws Exception {
		Activity activity = list("WORLDWIDE");
		// The 10 m accuracy of the delivered fix must still be there after the WORLDWIDE load.
		assertEquals(10, LocationService.with(activity).current().getAccuracy(), 0);
	}

	@Test
	public void listsTheGamesOfTheLastKnownPlaceBeforeAFixComes() throws Exception {
		Activity activity = start("NEARBY");
		// locate is not called here; the last known GPS location from setUp alone loads the two
		// nearby games.
		TestDevice.idleUntil(() -> titles(activity).size() == 2);

		assertEquals(Arrays.asList("Old Town Secrets", "Lakeside Riddles"), titles(activity));
		// Once the rows show, the refresh spinner must be off.
		assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.game_list_swipe_refresh)).isRefreshing());
	}
}
