/*
 * Plays games in GameActivity and GamePlayAdapter against a local BackendServer. Most tests first
 * download the creator's old town game through the detail screen and open it with the play button.
 * Others use game() to write slides.json and inventoryItems.json straight into the content
 * directory, then pass the Game in the intent's Arguments bundle. Location fixes, scanned codes
 * and links followed from pages drive slide progress and the inventory. The tests check the
 * screen, the stored play state and the backend. The fields hold the activities in use, so
 * tearDown can destroy the game.
 */
package com.telmerel.app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.telmerel.app.Arguments;
import com.telmerel.app.R;
import com.telmerel.app.TestDevice;
import com.telmerel.app.activities.GameActivity;
import com.telmerel.app.activities.MainActivity;
import com.telmerel.app.activities.SelfiePreviewActivity;
import com.telmerel.app.adapters.GamePlayAdapter;
import com.telmerel.app.data.DataProvider;
import com.telmerel.app.data.Game;
import com.telmerel.app.data.StorageProvider;
import com.telmerel.app.managers.IntentManager;
import com.telmerel.app.services.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {

	private BackendServer backend;
	private Activity detail;
	private Activity game;
	/**
	 * Paired with game so that tearDown and the tests can pause, stop and destroy the activity
	 * that open built.
	 */
	private ActivityController<GameActivity> controller;

	@Before
	public void setUp() throws Exception {
		backend = TestDevice.startBackend();
		TestDevice.setUp();
	}

	/** Leaves the game, which stops its clock and listeners, as Android would after the test. */
	@After
	public void tearDown() {
		// The game may never have been opened, or a test may already have destroyed it, so
		// tearDown only destroys a live one.
		if (game != null && !game.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		backend.stop();
	}

	/** The device's media store, which Android asks for a content URI of a file:// camera output. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Answers every call with the same content URI under EXTRA_STREAM, whatever the method.
		 * The other operations do nothing.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle result = new Bundle();
			result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return result;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as created so it can be registered.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] arguments) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
			return 0;
		}
	}

	/** Carla, the creator, downloads the old town game on its detail screen. */
	private void download() throws InterruptedException {
		TestDevice.signIn("carla@example.com", "secret2");
		detail = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("telmerel://getGameDetail?gameID=zh-oldtown"))).setup().get();
		TestDevice.idle(1500);
		detail.findViewById(R.id.game_detail_centerButton).performClick();
		// Accepts the download confirmation without checking its message, unlike confirm.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits long enough for every file of the game to be stored.
		TestDevice.idle(2000);
	}

	/** Downloads the game and opens it with the detail screen's play button. */
	private void play() throws InterruptedException {
		download();
		// Once the game is stored, the top button plays it.
		detail.findViewById(R.id.game_detail_topButton).performClick();
		TestDevice.idle(500);
		// The intent comes from the detail screen itself, so the game opens exactly as it would
		// for a user.
		open(shadowOf(detail).getNextStartedActivity());
	}

	private void open(Intent intent) throws InterruptedException {
		// setup runs the activity through create, start and resume, and the short idle lets it
		// load the game.
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		game = controller.get();
		TestDevice.idle(200);
	}

	/** Checks the message of the dialog on screen and taps its positive button. */
	private void confirm(String message) throws InterruptedException {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Compares against an already formatted string, so callers fill in any placeholders
		// themselves.
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestDevice.idle(100);
	}

	private View view(int id) {
		return game.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private WebView page() {
		return (WebView) view(R.id.game_play_webView);
	}

	/** The downloaded file's URL, as the game resolves it. */
	private String url(String file) {
		return Uri.fromFile(new File(StorageProvider.with(game).getContentDirectory(), "zh-oldtown/" + file)).toString();
	}

	private String page(int slide) {
		// Slides are stored as slideN.html, so page(2) is the URL of the second slide's page.
		return url("slide" + slide + ".html");
	}

	/** A link the slide's page opens. */
	private void link(String url) throws InterruptedException {
		// Calls the WebView client's override hook directly, as the page would when following a
		// link.
		shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), url);
		TestDevice.idle(100);
	}

	/** A code read with the scanner that the given activity's button opens. */
	private static void scan(Activity activity, int button, String code) throws InterruptedException {
		activity.findViewById(button).performClick();
		TestDevice.idle(100);
		// The scanner fragment is found by its class-name tag.
		ScannerFragment scanner = (ScannerFragment) activity.getFragmentManager().findFragmentByTag(ScannerFragment.class.getName());
		// Only the decoded text is given. The raw bytes, points and format are null.
		scanner.handleResult(new Result(code, null, null, null));
		TestDevice.idle(100);
	}

	@Test
	public void theStartCodeScannedInTheListOpensTheFirstSlide() throws Exception {
		download();
		// The list screen opens after the download, so the game is already stored when its start
		// code is scanned.
		Activity list = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		TestDevice.idle(500);
		// The start code names the game by ID, and scanning it in the list starts GameActivity at
		// the first slide.
		scan(list, R.id.game_list_action_bar_left, "telmerel://startFirstSlide?gameID=zh-oldtown");
		open(shadowOf(list).getNextStartedActivity());

		assertEquals(page(1), shadowOf(page()).getLastLoadedUrl());
		assertEquals("Old Town Secrets", text(R.id.game_play_titleField));
		assertEquals("Grossmuenster", text(R.id.game_play_locationField));
		assertEquals("1", text(R.id.game_play_currentSlideField));
		// The total carries its leading slash, "/ 3" for three slides.
		assertEquals("/ 3", text(R.id.game_play_totalSlidesField));
		// Right after opening, the clock still reads zero.
		assertEquals("00:00:00", text(R.id.game_play_timeField));
	}

	@Test
	public void reachingTheNextPlaceOrScanningItsCodeMovesOn() throws Exception {
		play();
		// A fix at the second slide's place with 10 m accuracy moves the game from slide 1 to 2
		// without any scan.
		TestDevice.fix(TestDevice.location(LocationManager.GPS_PROVIDER, 47.3730, 8.5405, 10));
		TestDevice.idle(100);
		assertEquals("Lindenhof", text(R.id.game_play_locationField));
		assertEquals("2", text(R.id.game_play_currentSlideField));
		assertEquals(page(2), shadowOf(page()).getLastLoadedUrl());
		// The first slide counts as visited from the start, so the history is [1, 2].
		assertEquals("[1, 2]", DataProvider.with(game).game("zh-oldtown").getVisitedSlides().toString());

		// Scanning the third slide's code moves on directly, with no check on position.
		scan(game, R.id.game_play_qrcodeButton, "telmerel://SetNextSlideToConquer?qrCode=ZH-OLD-3");
		assertEquals("Fraumuenster", text(R.id.game_play_locationField));
		assertEquals("3", text(R.id.game_play_currentSlideField));
	}

	@Test
	public void itemsFoundOnPagesAndSlidesEnableInTheGridWhereImagesOpenAndAudioPlays() throws Exception {
		play();
		// Registers a 3000 ms duration for the stored bell sound so the shadow media player can
		// prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(game, Uri.parse(url("bell.wav"))), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// A page link adds the item by its code, and the new-inventory badge stays until it is
		// tapped.
		link("telmerel://AddInventoryItem?InventoryItem=KEY-42");
		assertEquals(View.VISIBLE, view(R.id.game_play_new_inventory).getVisibility());
		view(R.id.game_play_new_inventory).performClick();
		assertEquals(View.INVISIBLE, view(R.id.game_play_new_inventory).getVisibility());
		// Reaching slide 2 by scan brings another item, so the badge shows again.
		scan(game, R.id.game_play_qrcodeButton, "telmerel://SetNextSlideToConquer?qrCode=ZH-OLD-2");
		assertEquals(View.VISIBLE, view(R.id.game_play_new_inventory).getVisibility());

		view(R.id.game_play_inventoryButton).performClick();
		TestDevice.idle(1000);
		InventoryFragment inventory = (InventoryFragment) game.getFragmentManager().findFragmentByTag(InventoryFragment.class.getName());
		RecyclerView grid = (RecyclerView) view(R.id.game_play_inventory_recyclerView);
		// The third cell holds the key, which opens in the image viewer loaded from its stored
		// file.
		grid.getChildAt(2).findViewById(R.id.game_play_inventory_item_image).performClick();
		TestDevice.idle(100);
		assertEquals("Secret key", text(R.id.game_play_inventory_title));
		View viewer = game.getFragmentManager().findFragmentByTag(InventoryViewFragment.class.getName()).getView();
		assertEquals(url("key.png"), shadowOf((WebView) viewer.findViewById(R.id.game_play_inventory_view_imageView)).getLastLoadedUrl());
		// Back closes the viewer and returns to the grid.
		game.onBackPressed();
		TestDevice.idle(100);

		View bell = grid.getChildAt(1).findViewById(R.id.game_play_inventory_item_image);
		// A first tap on the audio item starts playback and a second tap stops it, as seen through
		// the fragment's mediaPlayer field.
		bell.performClick();
		assertTrue(inventory.mediaPlayer.isPlaying());
		bell.performClick();
		assertFalse(inventory.mediaPlayer.isPlaying());
	}

	@Test
	public void aTappedItemIsFramedInAScrolledGridAndLockedItemsShowNoIcon() throws Exception {
		// An 8x8 PNG in the cache serves as a real local icon, so unlocked cells get a drawable.
		File icon = new File(TestDevice.context().getCacheDir(), "icon.png");
		try (FileOutputStream out = new FileOutputStream(icon)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder items = new StringBuilder();
		// Sixty items: the first 30 are triggered by default and the other 30 on a slide, so the
		// far end of the grid holds only locked items.
		for (int i = 0; i < 60; i++) {
			items.append(i == 0 ? "" : ",").append("{'itemID':'i" + i + "','itemTrigger':'" + (i < 30 ? "default" : "onSlide")
					+ "','kind':'image','itemUrl':'x.png','iconUrl':'" + Uri.fromFile(icon) + "'}");
		}
		Bundle arguments = new Bundle();
		// The game's single slide has no location, and game() writes the items straight to disk.
		arguments.putParcelable("ARG_SELECTED_GAME", game("grid", "{'slideID':'s1','contentUrl':'s1.html'}", items.toString()));
		open(new Intent().putExtra(Arguments.class.getName(), arguments));
		view(R.id.game_play_inventoryButton).performClick();
		TestDevice.idle(1000);
		RecyclerView grid = (RecyclerView) view(R.id.game_play_inventory_recyclerView);
		// Scrolling first means the tapped cells are bound after views have been recycled.
		grid.scrollBy(0, 150);
		TestDevice.idle(500);
		View first = grid.findViewHolderForLayoutPosition(20).itemView;
		first.findViewById(R.id.game_play_inventory_item_image).performClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.game_play_inventory_item_frame).getVisibility());
		View second = grid.findViewHolderForLayoutPosition(28).itemView;
		second.findViewById(R.id.game_play_inventory_item_image).performClick();
		// Only one cell is framed at a time, so tapping position 28 clears the frame on position
		// 20.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.game_play_inventory_item_frame).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.game_play_inventory_item_frame).getVisibility());

		// After a 3000 px scroll, none of the visible cells may show an icon.
		grid.scrollBy(0, 3000);
		TestDevice.idle(500);
		for (int i = 0; i < grid.getChildCount(); i++) {
			assertNull(((ImageView) grid.getChildAt(i).findViewById(R.id.game_play_inventory_item_image)).getDrawable());
		}
	}

	@Test
	public void theGpsDebugNoteShowsMinusOneWithoutAFix() throws Exception {
		// The adapter is loaded straight from disk without an activity, and slide s2 carries an
		// accuracy of 30.
		GamePlayAdapter adapter = GamePlayAdapter.load(TestDevice.context(), game("debug", "{'slideID':'s1'},{'slideID':'s2','accuracy':'30'}", ""));
		// A note holding GPSDEBUG=1 switches the location label and text into their debug form.
		DataProvider.with(TestDevice.context()).game("debug").setNote("GPSDEBUG=1");
		// With no last known GPS location, the readout shows -1 where position data would be,
		// while the 30 from s2's accuracy appears as 30.00.
		shadowOf((LocationManager) TestDevice.context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		assertEquals("-1", adapter.getLocationLabel());
		assertEquals("-1.00; -1; 30.00", adapter.getLocation());
	}

	@Test
	public void anotherAudioItemReleasesThePlayerOfTheFirst() throws Exception {
		Bundle arguments = new Bundle();
		// Two audio items, both triggered by default, in a one-slide game that has a location.
		arguments.putParcelable("ARG_SELECTED_GAME", game("sounds", "{'slideID':'s1','contentUrl':'s1.html','location':{'latitude':'47.36','longitude':'8.54'}}",
				"{'itemID':'a','kind':'audio','itemUrl':'a.wav','itemTrigger':'default'},{'itemID':'b','kind':'audio','itemUrl':'b.wav','itemTrigger':'default'}"));
		open(new Intent().putExtra(Arguments.class.getName(), arguments));
		for (String sound : new String[] {"a.wav", "b.wav"}) {
			// Media info is registered for each stored file URI so that both players can prepare.
			Uri uri = Uri.fromFile(new File(StorageProvider.with(game).getContentDirectory(), "sounds/" + sound));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(game, uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		view(R.id.game_play_inventoryButton).performClick();
		TestDevice.idle(1000);
		InventoryFragment inventory = (InventoryFragment) game.getFragmentManager().findFragmentByTag(InventoryFragment.class.getName());
		RecyclerView grid = (RecyclerView) view(R.id.game_play_inventory_recyclerView);
		grid.getChildAt(0).findViewById(R.id.game_play_inventory_item_image).performClick();
		MediaPlayer first = inventory.mediaPlayer;
		// Starting the second item must release the first player, leaving it in END, while the new
		// player plays.
		grid.getChildAt(1).findViewById(R.id.game_play_inventory_item_image).performClick();

		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(inventory.mediaPlayer.isPlaying());
	}

	@Test
	public void notesTypedAreThereAfterLeavingAndComingBack() throws Exception {
		play();
		view(R.id.game_play_notesButton).performClick();
		TestDevice.idle(200);
		((EditText) view(R.id.game_play_notes_editText)).setText("Founder: Charlemagne");
		view(R.id.game_play_notes_closeCaption).performClick();
		TestDevice.idle(200);
		// The game activity is fully destroyed, so the note can only come back from stored play
		// state.
		controller.pause().stop().destroy();

		// The game reopens through the detail screen's play button, as a user would reopen it.
		detail.findViewById(R.id.game_detail_topButton).performClick();
		TestDevice.idle(500);
		open(shadowOf(detail).getNextStartedActivity());
		view(R.id.game_play_notesButton).performClick();
		TestDevice.idle(200);
		assertEquals("Founder: Charlemagne", text(R.id.game_play_notes_editText));
	}

	@Test
	public void theGameGoesOnAfterAPauseWithoutAStop() throws Exception {
		play();
		// A pause and resume without a stop must keep link handling working, so an item added
		// afterwards still shows the badge.
		controller.pause().resume();
		link("telmerel://AddInventoryItem?InventoryItem=KEY-42");

		assertEquals(View.VISIBLE, view(R.id.game_play_new_inventory).getVisibility());
	}

	@Test
	public void aConfirmDismissedWithBackCancelsThePagesQuestion() throws Exception {
		play();
		// A JsResult with no receiver is enough to record whether it was confirmed or cancelled.
		JsResult result = new JsResult(null);
		shadowOf(page()).getWebChromeClient().onJsConfirm(page(), page(1), "Leave the slide?", result);
		// Pressing back on the dialog, rather than tapping a button, must cancel the page's
		// confirm.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		TestDevice.idle(100);

		assertTrue(shadowOf(result).wasCancelled());
	}

	@Test
	public void previousSlidesListTheVisitedOnesAndATapShowsOneAgain() throws Exception {
		play();
		// After moving to slide 2 by scan, the slides list shows the two visited places in order.
		scan(game, R.id.game_play_qrcodeButton, "telmerel://SetNextSlideToConquer?qrCode=ZH-OLD-2");
		view(R.id.game_play_slidesButton).performClick();
		TestDevice.idle(500);
		ListView slides = (ListView) view(R.id.game_play_slides_listView);
		assertEquals(Arrays.asList("Grossmuenster", "Lindenhof"), TestDevice.texts(slides));

		// Tapping the first entry closes the list and shows slide 1 again.
		slides.performItemClick(null, 0, 0);
		TestDevice.idle(200);
		assertNull(game.getFragmentManager().findFragmentByTag(SlidesFragment.class.getName()));
		assertEquals("Grossmuenster", text(R.id.game_play_locationField));
		assertEquals(page(1), shadowOf(page()).getLastLoadedUrl());
	}

	@Test
	public void theCompassIsRefusedWhereNotAllowedFreeOnceThenBoughtWithCredits() throws Exception {
		play();
		// On slide 1 the compass cheat is refused outright.
		view(R.id.game_play_cheatButton).performClick();
		confirm(game.getString(R.string.game_play_cheat_not_allowed));

		scan(game, R.id.game_play_qrcodeButton, "telmerel://SetNextSlideToConquer?qrCode=ZH-OLD-2");
		view(R.id.game_play_cheatButton).performClick();
		// The first cheat on an allowed slide is free: credits stay at 100 and the compass
		// appears.
		confirm(game.getString(R.string.game_play_buying_cheat_first_message));
		assertEquals(View.VISIBLE, view(R.id.game_play_right_corner_compass).getVisibility());
		Location here = TestDevice.location(LocationManager.GPS_PROVIDER, TestDevice.LATITUDE, TestDevice.LONGITUDE, 10);
		Location fraumuenster = TestDevice.location(LocationManager.GPS_PROVIDER, 47.3698f, 8.5414f, 30);
		// The compass shows the distance in metres to the next place, rounded, divided by 0.76 and
		// truncated. For example, 300 m gives 394.
		assertEquals(String.valueOf((int) (Math.round(here.distanceTo(fraumuenster)) / 0.76f)), text(R.id.game_play_distance));
		assertEquals(100, DataProvider.with(game).global().getCredits());

		// Moving on to the next slide hides the compass again.
		scan(game, R.id.game_play_qrcodeButton, "telmerel://SetNextSlideToConquer?qrCode=ZH-OLD-3");
		assertEquals(View.INVISIBLE, view(R.id.game_play_right_corner_compass).getVisibility());
		view(R.id.game_play_cheatButton).performClick();
		// Later cheats cost the configured price, which takes credits from 100 to 95.
		confirm(game.getString(R.string.game_play_buying_cheat_message, game.getResources().getInteger(R.integer.game_play_cheat_price)));
		assertEquals(View.VISIBLE, view(R.id.game_play_right_corner_compass).getVisibility());
		assertEquals(95, DataProvider.with(game).global().getCredits());
	}

	@Test
	public void aRatingGoesToTheBackendFinishingStopsTheClockAndCloseEndsTheGame() throws Exception {
		play();
		// The rating link sends a rating of 4 with a comment to the backend for the signed-in
		// user.
		link("telmerel://rateGame?rating=4&comment=Lovely&language=EN");
		TestDevice.idle(500);
		assertEquals(Integer.valueOf(4), backend.ratingOf("zh-oldtown", "u-carla"));

		scan(game, R.id.game_play_qrcodeButton, "telmerel://SetNextSlideToConquer?qrCode=ZH-OLD-2");
		// Waits over a second so the clock shows a non-zero time.
		TestDevice.idle(1100);
		assertNotEquals("00:00:00", text(R.id.game_play_timeField));
		// GameFinished freezes the clock and records the finish time. A second GameFinished a
		// second later changes neither.
		link("telmerel://GameFinished");
		long finish = DataProvider.with(game).game("zh-oldtown").getFinishTime();
		String time = text(R.id.game_play_timeField);
		TestDevice.idle(1100);
		link("telmerel://GameFinished");
		assertEquals(time, text(R.id.game_play_timeField));
		assertEquals(finish, DataProvider.with(game).game("zh-oldtown").getFinishTime());

		// CloseGame finishes the activity.
		link("telmerel://CloseGame");
		assertTrue(game.isFinishing());
	}

	@Test
	public void aSelfieIsFramedWithGamePlaceAndSceneAndShared() throws Exception {
		play();
		// Registers the test media store provider under the MediaStore authority before the camera
		// is asked for.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		view(R.id.game_play_selfieButton).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent must target selfie.jpg in the external cache, and that file must exist
		// before the camera writes to it.
		File picture = new File(game.getExternalCacheDir(), "selfie.jpg");
		assertTrue(picture.exists());
		// Writes a 64x48 JPEG where the camera would, before reporting RESULT_OK.
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(game).receiveResult(camera.intent, Activity.RESULT_OK, null);

		// The selfie preview is built from the intent the game starts after the camera result.
		Activity selfie = Robolectric.buildActivity(SelfiePreviewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		TestDevice.idle(500);
		assertEquals("Playing Old Town Secrets", ((TextView) selfie.findViewById(R.id.selfie_gameText)).getText().toString());
		assertEquals("At Grossmuenster", ((TextView) selfie.findViewById(R.id.selfie_locationText)).getText().toString());
		assertEquals("Scene: Grossmuenster", ((TextView) selfie.findViewById(R.id.selfie_sceneText)).getText().toString());

		selfie.findViewById(R.id.selfie_shareButton).performClick();
		Intent share = shadowOf(selfie).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals(Uri.fromFile(picture), share.getParcelableExtra(Intent.EXTRA_STREAM));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// inJustDecodeBounds reads only the image size, without loading the pixels.
		BitmapFactory.decodeFile(picture.getPath(), size);
		View frame = selfie.findViewById(R.id.selfie_picture_frame);
		// The shared file must have been rewritten to the frame's size, so its decoded bounds
		// equal the preview frame's width and height.
		assertEquals(frame.getWidth() + "x" + frame.getHeight(), size.outWidth + "x" + size.outHeight);
	}

	/** A game stored as the download stores it, or not at all, with the given slides and items. */
	private static Game game(String gameID, String slides, String items) throws IOException {
		File folder = new File(StorageProvider.with(TestDevice.context()).getContentDirectory(), gameID);
		// A null slides argument leaves the folder unwritten, which gives a game that counts as
		// not downloaded.
		if (slides != null) {
			folder.mkdirs();
			// The files use the same top-level keys the download writes: slides and
			// inventoryItems.
			Files.asCharSink(new File(folder, "slides.json"), Charsets.UTF_8).write("{'slides':[" + slides + "]}");
			Files.asCharSink(new File(folder, "inventoryItems.json"), Charsets.UTF_8).write("{'inventoryItems':[" + items + "]}");
		}
		// The Game is marked downloadable and given a fixed location, and its content comes only
		// from the files above.
		return new Gson().fromJson("{'gameID':'" + gameID + "','downloadable':true,'location':{'latitude':47.37,'longitude':8.54}}", Game.class);
	}

	@Test
	public void aGameThatIsNotDownloadedIsRefused() throws Exception {
		Game missing = game("missing", null, null);
		try {
			// Loading the adapter for a game without files must throw.
			GamePlayAdapter.load(TestDevice.context(), missing);
			fail();
		} catch (Exception expected) {
		}
		Bundle arguments = new Bundle();
		arguments.putParcelable("ARG_SELECTED_GAME", missing);
		// Opening such a game by the intent bundle, or by the startFirstSlide deep link below,
		// finishes the activity at once.
		open(new Intent().putExtra(Arguments.class.getName(), arguments));
		assertTrue(game.isFinishing());
		// Destroys the first refused activity before open replaces the controller.
		controller.pause().stop().destroy();
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("telmerel://startFirstSlide?gameID=missing")));
		assertTrue(game.isFinishing());
	}

	@Test
	public void onlyTheNextSlidesPlaceMovesOnAndItemsComeByAnyQrCodeOrTheirPlace() throws Exception {
		// Each place has an accuracy of 30, longitude 8.54 and the latitude filled in.
		String place = "'accuracy':'30','location':{'latitude':'%s','longitude':'8.54'}";
		// Three slides at latitudes 47.36, 47.37 and 47.38, an item g unlocked by GPS at 47.35,
		// and an item q tied to slide s3 with code Q-1.
		Game game = game("rules", "{'slideID':'s1'," + String.format(place, "47.36") + "},{'slideID':'s2'," + String.format(place, "47.37")
				+ "},{'slideID':'s3'," + String.format(place, "47.38") + "}", "{'itemID':'g','itemTrigger':'onGPS'," + String.format(place, "47.35")
				+ "},{'itemID':'q','itemTrigger':'onSlide','slideID':'s3','qrCode':'Q-1'}");
		GamePlayAdapter adapter = GamePlayAdapter.load(TestDevice.context(), game);
		adapter.start(new Intent());
		// A proximity hit for s3, which is not the next slide, is ignored, so the index stays at
		// 0.
		LocalBroadcastManager.getInstance(TestDevice.context()).sendBroadcast(new Intent(LocationService.ACTION_PROXIMITY_HIT).putExtra(LocationService.EXTRA_PROXIMITY_REQUEST_ID, "s3"));
		TestDevice.idle(100);
		assertEquals(0, adapter.getCurrentSlideIndex());
		// A fix at s2's place, the next slide, moves the game to index 1.
		TestDevice.fix(TestDevice.location(LocationManager.GPS_PROVIDER, 47.37, 8.54, 10));
		TestDevice.idle(100);
		assertEquals(1, adapter.getCurrentSlideIndex());

		// Item q stays locked until its QR code arrives, even though its slide s3 has not been
		// reached.
		assertFalse(adapter.isInventoryEnabled(adapter.getInventories().get(1)));
		IntentManager.scan(TestDevice.context(), "telmerel://AddInventoryItem?InventoryItem=Q-1");
		TestDevice.idle(100);
		assertTrue(adapter.isInventoryEnabled(adapter.getInventories().get(1)));
		// The scan unlocks only q. Item g is unlocked by a fix at its own place.
		assertFalse(adapter.isInventoryEnabled(adapter.getInventories().get(0)));
		TestDevice.fix(TestDevice.location(LocationManager.GPS_PROVIDER, 47.35, 8.54, 5));
		TestDevice.idle(100);
		assertTrue(adapter.isInventoryEnabled(adapter.getInventories().get(0)));
		// Stops the adapter before the time checks, which set the times directly in storage.
		adapter.stop();

		DataProvider.Request.GamePlay play = DataProvider.with(TestDevice.context()).game("rules");
		play.setStartTime(1000);
		play.setFinishTime(1000 + 125000);
		// Elapsed time is finish minus start: 125000 ms is 2 min 5 s, shown as 00:02:05, and
		// 3725000 ms is 1 h 2 min 5 s, shown as 01:02:05.
		assertEquals("00:02:05", adapter.getElapsedTime());
		play.setFinishTime(1000 + 3725000);
		assertEquals("01:02:05", adapter.getElapsedTime());
	}
}
