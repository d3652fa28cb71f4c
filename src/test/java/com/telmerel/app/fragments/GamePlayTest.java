package com.telmerel.app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.telmerel.app.R;
import com.telmerel.app.TestDevice;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {

	private BackendServer backend;
	private Activity detail;
	private Activity game;

	@Before
	public void setUp() throws Exception {
		backend = TestDevice.startBackend();
		TestDevice.setUp();
		TestDevice.signOut();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Carla, the creator, downloads the old town game on its detail screen. */
	private void download() throws InterruptedException {
		TestDevice.signIn("carla@example.com", "secret2");
		detail = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("telmerel://getGameDetail?gameID=zh-oldtown"))).setup().get();
		TestDevice.idle(1500);
		detail.findViewById(R.id.game_detail_centerButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestDevice.idle(2000);
	}

	/** Downloads the game and opens it with the detail screen's play button. */
	private void play() throws InterruptedException {
		download();
		detail.findViewById(R.id.game_detail_topButton).performClick();
		TestDevice.idle(500);
		open(shadowOf(detail).getNextStartedActivity());
	}

	private void open(Intent intent) throws InterruptedException {
		game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		TestDevice.idle(200);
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
		return url("slide" + slide + ".html");
	}

	/** A link the slide's page opens. */
	private void link(String url) throws InterruptedException {
		shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), url);
		TestDevice.idle(100);
	}

	/** A code read with the scanner that the given activity's button opens. */
	private static void scan(Activity activity, int button, String code) throws InterruptedException {
		activity.findViewById(button).performClick();
		TestDevice.idle(100);
		ScannerFragment scanner = (ScannerFragment) activity.getFragmentManager().findFragmentByTag(ScannerFragment.class.getName());
		scanner.handleResult(new Result(code, null, null, null));
		TestDevice.idle(100);
	}

	@Test
	public void theStartCodeScannedInTheListOpensTheFirstSlide() throws Exception {
		download();
		Activity list = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		TestDevice.idle(500);
		scan(list, R.id.game_list_action_bar_left, "telmerel://startFirstSlide?gameID=zh-oldtown");
		open(shadowOf(list).getNextStartedActivity());

		assertEquals(page(1), shadowOf(page()).getLastLoadedUrl());
		assertEquals("Old Town Secrets", text(R.id.game_play_titleField));
		assertEquals("Grossmuenster", text(R.id.game_play_locationField));
		assertEquals("1", text(R.id.game_play_currentSlideField));
		assertEquals("/ 3", text(R.id.game_play_totalSlidesField));
		assertEquals("00:00:00", text(R.id.game_play_timeField));
	}

	@Test
	public void reachingTheNextPlaceOrScanningItsCodeMovesOn() throws Exception {
		play();
		TestDevice.fix(TestDevice.location(LocationManager.GPS_PROVIDER, 47.3730, 8.5405, 10));
		TestDevice.idle(100);
		assertEquals("Lindenhof", text(R.id.game_play_locationField));
		assertEquals("2", text(R.id.game_play_currentSlideField));
		assertEquals(page(2), shadowOf(page()).getLastLoadedUrl());
		assertEquals("[1, 2]", DataProvider.with(game).game("zh-oldtown").getVisitedSlides().toString());

		scan(game, R.id.game_play_qrcodeButton, "telmerel://SetNextSlideToConquer?qrCode=ZH-OLD-3");
		assertEquals("Fraumuenster", text(R.id.game_play_locationField));
		assertEquals("3", text(R.id.game_play_currentSlideField));
	}

	@Test
	public void itemsFoundOnPagesAndSlidesEnableInTheGridWhereImagesOpenAndAudioPlays() throws Exception {
		play();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(game, Uri.parse(url("bell.wav"))), new ShadowMediaPlayer.MediaInfo(3000, 0));
		link("telmerel://AddInventoryItem?InventoryItem=KEY-42");
		assertEquals(View.VISIBLE, view(R.id.game_play_new_inventory).getVisibility());
		view(R.id.game_play_new_inventory).performClick();
		assertEquals(View.INVISIBLE, view(R.id.game_play_new_inventory).getVisibility());
		scan(game, R.id.game_play_qrcodeButton, "telmerel://SetNextSlideToConquer?qrCode=ZH-OLD-2");
		assertEquals(View.VISIBLE, view(R.id.game_play_new_inventory).getVisibility());

		view(R.id.game_play_inventoryButton).performClick();
		TestDevice.idle(1000);
		InventoryFragment inventory = (InventoryFragment) game.getFragmentManager().findFragmentByTag(InventoryFragment.class.getName());
		RecyclerView grid = (RecyclerView) view(R.id.game_play_inventory_recyclerView);
		grid.getChildAt(2).findViewById(R.id.game_play_inventory_item_image).performClick();
		TestDevice.idle(100);
		assertEquals("Secret key", text(R.id.game_play_inventory_title));
		View viewer = game.getFragmentManager().findFragmentByTag(InventoryViewFragment.class.getName()).getView();
		assertEquals(url("key.png"), shadowOf((WebView) viewer.findViewById(R.id.game_play_inventory_view_imageView)).getLastLoadedUrl());
		game.onBackPressed();
		TestDevice.idle(100);

		View bell = grid.getChildAt(1).findViewById(R.id.game_play_inventory_item_image);
		bell.performClick();
		assertTrue(inventory.mediaPlayer.isPlaying());
		bell.performClick();
		assertFalse(inventory.mediaPlayer.isPlaying());
	}
}
