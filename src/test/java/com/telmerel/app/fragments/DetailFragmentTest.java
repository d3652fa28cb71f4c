/*
 * Drives the game detail screen of MainActivity end to end against a local BackendServer, started
 * fresh for each test and stopped afterwards. Screens are opened either from the nearby list or by
 * a getGameDetail deep link. TestDevice.idle waits for background work before each check. The
 * tests cover the details shown, the center button's buy, download and play states, and the
 * confirmation dialogs that gate them. They also check the files a download stores and that
 * deleting the game removes them.
 */
package com.telmerel.app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerel.app.Arguments;
import com.telmerel.app.R;
import com.telmerel.app.TestDevice;
import com.telmerel.app.activities.AuthenticatorActivity;
import com.telmerel.app.activities.GameActivity;
import com.telmerel.app.activities.MainActivity;
import com.telmerel.app.data.DataProvider;
import com.telmerel.app.data.StorageProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DetailFragmentTest {

	private BackendServer backend;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		backend = TestDevice.startBackend();
		TestDevice.setUp();
	}

	@After
	public void tearDown() {
		// Stopping the server means the next startBackend begins without this test's purchases or
		// credits.
		backend.stop();
	}

	private void showDetail(String gameID) throws InterruptedException {
		// Opens the detail screen through its deep link, then waits long enough for the game to
		// load from the backend.
		activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("telmerel://getGameDetail?gameID=" + gameID))).setup().get();
		TestDevice.idle(1500);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Checks the message of the dialog on screen and taps its positive button. */
	private void confirm(int message, Object... arguments) throws InterruptedException {
		// Takes the most recent alert dialog, so it must be called right after the action that
		// shows it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The expected text is the string resource formatted with the given arguments, so messages
		// with placeholders compare exactly.
		assertEquals(activity.getString(message, arguments), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestDevice.idle(100);
	}

	private File content(String name) {
		// Resolves a name under the app's content directory, where downloads are stored.
		return new File(StorageProvider.with(activity).getContentDirectory(), name);
	}

	@Test
	public void showsTheGameTappedInTheListAndItsTeaser() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("ARG_LIST_TYPE", "NEARBY")).setup().get();
		TestDevice.idle(500);
		// The list gets a GPS fix at the device's reference position before a row is tapped.
		TestDevice.fix(TestDevice.location(LocationManager.GPS_PROVIDER, TestDevice.LATITUDE, TestDevice.LONGITUDE, 10));
		TestDevice.idle(1500);
		((ListView) view(R.id.game_list_listView)).performItemClick(null, 1, 1);
		TestDevice.idle(1500);

		assertEquals("Old Town Secrets", text(R.id.game_detail_titleField));
		assertEquals("history", text(R.id.game_detail_categoryField));
		assertEquals("0.9 km · 3 slides", text(R.id.game_detail_distanceValue));
		assertEquals("played 12 times", text(R.id.game_detail_playedValue));
		assertEquals("90 min · 1215 steps", text(R.id.game_detail_lengthValue));
		assertEquals("by Carla Creator", text(R.id.game_detail_creatorValue));
		assertTrue(text(R.id.game_detail_descField).startsWith("Walk from the Grossmuenster"));
		ViewGroup stars = (ViewGroup) ((ViewGroup) view(R.id.game_detail_ratingContainer)).getChildAt(0);
		// A rating of four shows four yellow stars followed by one white star, read from the first
		// child of the rating container.
		for (int i = 0; i < 5; i++) {
			int star = shadowOf(((ImageView) stars.getChildAt(i)).getDrawable()).getCreatedFromResId();
			assertEquals(i < 4 ? R.drawable.star_yellow : R.drawable.star_white, star);
		}
		assertNotNull(((ImageView) view(R.id.game_detail_imageField)).getDrawable());

		view(R.id.game_detail_videoPlayButton).performClick();
		// The teaser button starts a view intent whose data is a vnd.youtube URI.
		assertEquals("vnd.youtube:teaser-zh-oldtown", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void buyingNeedsASignedInUserWithCreditAndTheBackendServesOnlyItsBuyers() throws Exception {
		// No user is signed in yet, so the first tap on the price asks to log in and then starts
		// AuthenticatorActivity.
		showDetail("zh-oldtown");
		assertEquals("10 credits", text(R.id.game_detail_centerButton));
		view(R.id.game_detail_centerButton).performClick();
		confirm(R.string.game_detail_login_first);
		assertEquals(AuthenticatorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// A new account is created through the sign-up form. It cannot pay the price, so the
		// purchase is refused with the not-enough-credit dialog.
		Activity signup = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
		((EditText) signup.findViewById(R.id.signup_fullNameEditText)).setText("Dora New");
		((EditText) signup.findViewById(R.id.signup_emailEditText)).setText("dora@example.com");
		((EditText) signup.findViewById(R.id.signup_passwordEditText)).setText("secret4");
		signup.findViewById(R.id.signup_button).performClick();
		TestDevice.idle(1500);
		view(R.id.game_detail_centerButton).performClick();
		confirm(R.string.game_detail_not_enough_credit_message);

		// A user with enough credit completes the purchase. Paying 10 credits leaves 40, both
		// locally and on the backend, and the button turns into Download.
		TestDevice.signIn("anna@example.com", "secret1");
		view(R.id.game_detail_centerButton).performClick();
		confirm(R.string.game_detail_purchase_message);
		TestDevice.idle(1500);
		assertEquals(40, DataProvider.with(activity).global().getCredits());
		assertEquals(40, backend.creditsOf("u-anna"));
		assertTrue(backend.hasPurchased("u-anna", "zh-oldtown"));
		assertEquals("Download", text(R.id.game_detail_centerButton));

		// A backend that has lost the purchase refuses the content: nothing is stored.
		backend.stop();
		backend = TestDevice.startBackend();
		view(R.id.game_detail_centerButton).performClick();
		confirm(R.string.game_detail_download_message, 1);
		TestDevice.idle(1500);
		assertFalse(content("zh-oldtown.json").exists());
		// Even when the download fails, the progress dialog must close and the progress bar must
		// hide, so the screen is ready for another try.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Download", text(R.id.game_detail_centerButton));
		assertEquals(View.INVISIBLE, view(R.id.game_detail_downloadProgressBar).getVisibility());
	}

	@Test
	public void downloadsAnOwnedGameThenPlaysAndDeletesIt() throws Exception {
		// The creator account already owns the game, so the button offers Download straight away.
		TestDevice.signIn("carla@example.com", "secret2");
		showDetail("zh-oldtown");
		assertEquals("Download", text(R.id.game_detail_centerButton));
		view(R.id.game_detail_centerButton).performClick();
		confirm(R.string.game_detail_download_message, 1);
		TestDevice.idle(2000);

		// The progress dialog must be determinate and must have advanced before it is dismissed.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertFalse(progress.isIndeterminate());
		assertTrue(progress.getProgress() > 0);
		assertFalse(progress.isShowing());
		// A complete download stores the game folder with its slides, items, a page and an image,
		// and places the list image, detail image and game JSON beside it.
		String[] files = {"zh-oldtown/slides.json", "zh-oldtown/inventoryItems.json", "zh-oldtown/slide1.html", "zh-oldtown/map.png", "zh-oldtown-list.png", "zh-oldtown-detail.png", "zh-oldtown.json"};
		for (String file : files) {
			assertTrue(file, content(file).exists());
		}
		// Once the game is stored, the center button gives way to the top play button and the
		// bottom delete button.
		assertEquals(View.INVISIBLE, view(R.id.game_detail_centerButton).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.game_detail_topButton).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.game_detail_bottomButton).getVisibility());

		view(R.id.game_detail_topButton).performClick();
		TestDevice.idle(500);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), play.getComponent().getClassName());
		// The play intent carries the game as a Parcelable inside a bundle keyed by the Arguments
		// class name.
		assertNotNull(play.getBundleExtra(Arguments.class.getName()).getParcelable("ARG_SELECTED_GAME"));

		// The bottom button removes every file listed above and brings back the single center
		// button, without any confirmation being tapped.
		view(R.id.game_detail_bottomButton).performClick();
		TestDevice.idle(500);
		for (String file : files) {
			assertFalse(file, content(file).exists());
		}
		assertEquals(View.VISIBLE, view(R.id.game_detail_centerButton).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.game_detail_topButton).getVisibility());
	}

	@Test
	public void playsAnOnlineGameFromItsGameUrl() throws Exception {
		TestDevice.signIn("carla@example.com", "secret2");
		showDetail("zh-lake");
		// This game is played online, so the button reads Play instead of a price or Download.
		assertEquals("Play", text(R.id.game_detail_centerButton));
		view(R.id.game_detail_centerButton).performClick();
		TestDevice.idle(1000);
		// Even for an online game, the slides list is fetched and stored locally before play
		// starts.
		assertTrue(content("zh-lake/slides.json").exists());

		Intent play = shadowOf(activity).getNextStartedActivity();
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, play).setup();
		TestDevice.idle(200);
		// Slide pages load from the backend's online path rather than from the content directory.
		assertEquals(backend.baseUrl() + "online/zh-lake/slide1.html", shadowOf((WebView) game.get().findViewById(R.id.game_play_webView)).getLastLoadedUrl());
		// Destroying the game activity keeps its clock and listeners from running into later
		// tests.
		game.pause().stop().destroy();
	}
}
