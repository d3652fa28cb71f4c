/*
 * Runs one game session screen: a fixed design-size layout scaled to the display, holding a
 * WebView for the current slide's page, an overlay for fullscreen video, a sound player and
 * toolbar buttons. Local broadcasts registered in onStart and handled by Receiver drive it: slide
 * changes reload the page, timer ticks update the clock, location updates move the compass and the
 * no-GPS marker, and sound and video actions start or stop playback. Links in the SchemeProxy
 * scheme go from WebClient to handleUrl, which reaches the same ClickHandler handlers the buttons
 * use. GamePlayAdapter holds the game state; it is loaded in onViewCreated, started in onStart,
 * stopped in onStop and destroyed in onDestroy, while page form values live in JavascriptInjection
 * and pass through saved instance state.
 */
package com.telmerel.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;

import com.google.common.base.Strings;
import com.telmerel.app.R;
import com.telmerel.app.activities.SelfiePreviewActivity;
import com.telmerel.app.adapters.GamePlayAdapter;
import com.telmerel.app.managers.IntentManager;
import com.telmerel.app.proxy.SchemeProxy;
import com.telmerel.app.services.LocationService;
import com.telmerel.app.utils.UiHelper;

import java.io.File;

/**
 * The JavaScript lint warning is suppressed because the page needs script: the form-value bridge
 * run in onPageFinished and the update_game_flow URL loaded after each page both depend on it.
 */
@SuppressLint("SetJavaScriptEnabled")
public class GameFragment extends BaseFragment implements MediaPlayer.OnCompletionListener {

    /**
     * Key of the bundle that holds the page's form values, written in onSaveInstanceState and read
     * back in onViewCreated.
     */
    public static final String EXTRA_WEBVIEW_STATE = "EXTRA_WEBVIEW_STATE";
    public static final String EXTRA_FULLSCREEN_STATE = "EXTRA_FULLSCREEN_STATE";
    public static final String EXTRA_PLAYER_STATE = "EXTRA_PLAYER_STATE";

    /**
     * 30000 ms, so the no-GPS marker reappears 30 seconds after the latest GPS fix unless a newer
     * GPS fix reschedules it.
     */
    private static final long NO_GPS_VISIBLE_AFTER_INTERVAL = 30000L;
    /**
     * Request code for the camera capture started by handleSelfie; onActivityResult matches
     * results on it.
     */
    private static final int REQUEST_SEND_PHOTO = 10;

    /**
     * The same receiver instance must be passed to both register in onStart and unregister in
     * onStop, which is why it is a final field.
     */
    private final Receiver receiver = new Receiver();
    private final ClickHandler clickHandler = new ClickHandler();
    /**
     * Exposed to the page as window.android; its values outlive view recreation because the field
     * belongs to the fragment, not the view.
     */
    private final JavascriptInjection injection = new JavascriptInjection();
    private final ChromeClient chromeClient = new ChromeClient();
    /**
     * Created with the fragment on the main thread, so noGpsCallback runs there and may touch
     * views.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onCreateView; every handler below dereferences it, so none of them may run before the
     * view exists.
     */
    private GamePlayAdapter.GamePlayViewHolder viewHolder;
    private GamePlayAdapter gamePlayAdapter;
    /**
     * Null until a sound is played, after resetMediaPlayer, or when MediaPlayer.create fails for a
     * URI.
     */
    private MediaPlayer mediaPlayer;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.game_play, container, false);
        viewHolder = new GamePlayAdapter.GamePlayViewHolder(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // The values are restored before any page loads, so the fill script in onPageFinished
            // reads them back through getValue.
            injection.setWebViewState(savedInstanceState.getBundle(EXTRA_WEBVIEW_STATE));
        }

        // The controller is anchored to the video view so its playback controls appear over it.
        MediaController controller = new MediaController(getActivity());
        controller.setAnchorView(viewHolder.videoView);

        viewHolder.videoView.setMediaController(controller);
        // On completion the fragment's onCompletion closes the video overlay by itself.
        viewHolder.videoView.setOnCompletionListener(this);

        viewHolder.webView.setWebViewClient(new WebClient());
        viewHolder.webView.setWebChromeClient(chromeClient);
        // Caching is off, so every slide page load fetches the page anew.
        viewHolder.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        viewHolder.webView.getSettings().setAllowFileAccess(true);
        viewHolder.webView.getSettings().setJavaScriptEnabled(true);
        viewHolder.webView.setBackgroundColor(Color.TRANSPARENT);
        // The name "android" is what the injected script calls as window.android.getValue and
        // setValue.
        viewHolder.webView.addJavascriptInterface(injection, "android");

        viewHolder.newInventory.setOnClickListener(clickHandler);
        viewHolder.fullScreen.setOnClickListener(clickHandler);
        viewHolder.fullScreenButton.setOnClickListener(clickHandler);
        viewHolder.closeButton.setOnClickListener(clickHandler);
        viewHolder.slidesButton.setOnClickListener(clickHandler);
        viewHolder.qrcodeButton.setOnClickListener(clickHandler);
        viewHolder.inventoryButton.setOnClickListener(clickHandler);
        viewHolder.notesButton.setOnClickListener(clickHandler);
        viewHolder.selfieButton.setOnClickListener(clickHandler);
        viewHolder.cheatButton.setOnClickListener(clickHandler);

        // The marker starts visible and is hidden only when a GPS fix arrives in
        // onLocationChanged.
        viewHolder.noGps.setVisibility(View.VISIBLE);

        scaleScreen();

        // If loading throws, the activity is finished and gamePlayAdapter stays null, which is why
        // onStart and onStop check it.
        try {
            gamePlayAdapter = GamePlayAdapter.load(getActivity(), getGame());
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears the saved-state flag on the activity intent after creation; this same intent is
        // later passed to gamePlayAdapter.start in onStart.
        getActivity().getIntent().putExtra("EXTRA_HAS_SAVED_STATE", false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a copy of the page's form values so the fields can be refilled after the fragment
        // is recreated.
        outState.putBundle(EXTRA_WEBVIEW_STATE, injection.getWebViewState());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Subscribes the receiver to each game action listed; onStop undoes this with
        // IntentManager.unregister.
        new IntentManager.IntentFilterBuilder(getActivity())
            .onTimer()
            .onPlaySound()
            .onStopSound()
            .onPlayVideo()
            .onStopVideo()
            .onNewInventory()
            .onLocationChanged()
            .onCurrentSlideChanged()
            .onToggleCheat()
            .registerLocal(receiver);

        // Null when the game could not be loaded; onViewCreated has finished the activity then.
        if (gamePlayAdapter != null) {
            gamePlayAdapter.start(getActivity().getIntent());
        }
    }

    // Undoes onStart, so a pause alone (e.g. a dialog-style activity on top) leaves the game
    // running.
    @Override
    public void onStop() {
        super.onStop();

        IntentManager.unregister(getActivity(), receiver);
        // The sound is paused rather than released, so a later playSound(null) resumes it from
        // where it stopped.
        stopSound();

        // Drops any pending no-GPS callback so it cannot fire while the screen is stopped.
        handler.removeCallbacks(noGpsCallback);
        if (gamePlayAdapter != null) {
            gamePlayAdapter.stop();
        }
    }

    @Override
    public void onDestroy() {
        // Runs onStop's teardown before releasing the media player and calling the static
        // GamePlayAdapter.destroy.
        onStop();
        resetMediaPlayer();
        GamePlayAdapter.destroy();
        
        super.onDestroy();
    }

    /**
     * Stretches the design-size container to the screen minus the status bar, scaling width and
     * height independently, so the aspect ratio is not kept. Example: a 1024x600 design on a
     * 1280x800 screen with a 50 px status bar gives a 1280x750 root and scales of 1.25 and 1.25.
     */
    private void scaleScreen() {
        Rect origRect = new Rect(0, 0, getResources().getDimensionPixelSize(R.dimen.game_play_width), getResources().getDimensionPixelSize(R.dimen.game_play_height));
        int statusbarHeight = UiHelper.getStatusBarHeight(getResources());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Rect rootRect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels - statusbarHeight);

        float hscale = (float) rootRect.width() / origRect.width();
        float vscale = (float) rootRect.height() / origRect.height();

        viewHolder.container.setScaleX(hscale);
        viewHolder.container.setScaleY(vscale);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful capture continues; a cancelled camera leaves nothing to do.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SEND_PHOTO:
                    Bundle bundle = new Bundle();
                    bundle.putString(SelfiePreviewActivity.EXTRA_GAME, getGame().title);
                    // The location name and scene title come from the slide at the current index
                    // at the moment the photo returns.
                    bundle.putString(SelfiePreviewActivity.EXTRA_LOCATION, gamePlayAdapter.getSlide(gamePlayAdapter.getCurrentSlideIndex()).locationName);
                    bundle.putString(SelfiePreviewActivity.EXTRA_SCENE, gamePlayAdapter.getSlide(gamePlayAdapter.getCurrentSlideIndex()).title);
                    // Same selfie.jpg path that handleSelfie gave the camera as its output.
                    bundle.putString(SelfiePreviewActivity.EXTRA_IMAGE, new File(getActivity().getExternalCacheDir(), "selfie.jpg").getPath());
                    startActivity(new Intent(getActivity(), SelfiePreviewActivity.class).putExtras(bundle));
                    break;
            }
        }
    }

    @Override
    public boolean onBackPress() {
        // Back first closes a web page's fullscreen view, then the app's video overlay, and
        // returns false only when neither is showing so the caller handles back itself.
        boolean handled = true;
        if (chromeClient.isCustomViewShown()) {
            chromeClient.onHideCustomView();
        } else if (viewHolder.fullscreenVideo.getVisibility() == View.VISIBLE) {
            stopVideo();
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopVideo();
    }

    /**
     * Maximized, the WebView fills its parent with zero margins; otherwise it takes the width and
     * position of the webViewRect placeholder and leaves its height as it was. The top is shifted
     * up by the status bar height, e.g. a placeholder at global top 300 with a 50 px bar gives a
     * topMargin of 250.
     */
    private void resizeWebView(boolean fullScreen) {
        ViewGroup.MarginLayoutParams webViewParams = (ViewGroup.MarginLayoutParams) viewHolder.webView.getLayoutParams();

        if (fullScreen) {
            webViewParams.topMargin = 0;
            webViewParams.leftMargin = 0;
            webViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            webViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        else {
            Rect rect = new Rect();
            viewHolder.webViewRect.getGlobalVisibleRect(rect);
            webViewParams.width = rect.width();
            webViewParams.topMargin = rect.top - UiHelper.getStatusBarHeight(getResources());
            webViewParams.leftMargin = rect.left;
        }
        viewHolder.webView.setLayoutParams(webViewParams);
        // The fullScreen view is shown only while maximized; tapping it minimizes again through
        // handleFullscreenButton.
        viewHolder.fullScreen.setVisibility(fullScreen ? View.VISIBLE : View.GONE);
    }

    private void resetMediaPlayer() {
        if (mediaPlayer != null) {
            // stop, reset and release free the native player; setting the field to null makes
            // later calls treat it as absent.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * With null data the existing player resumes, which is how a paused sound restarts; with a URI
     * any old player is released and a new one is created and started. When create fails,
     * mediaPlayer stays null and nothing plays.
     */
    private void playSound(String data) {
        if ((data == null) && (mediaPlayer != null)) {
            mediaPlayer.start();
        }
        else if (data != null) {
            Uri soundUri = Uri.parse(data);
            resetMediaPlayer();
            mediaPlayer = MediaPlayer.create(getActivity(), soundUri);
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }
    }

    private void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * Null or empty data is ignored; otherwise the overlay and video view are shown, playback
     * starts and the overlay is raised above the scaled container.
     */
    private void playVideo(String data) {
        if (!Strings.isNullOrEmpty(data)) {
            Uri uri = Uri.parse(data);
            viewHolder.fullscreenVideo.setVisibility(View.VISIBLE);
            viewHolder.videoView.setVisibility(View.VISIBLE);
            viewHolder.videoView.setVideoURI(uri);
            viewHolder.videoView.start();
            viewHolder.fullscreenVideo.bringToFront();
        }
    }

    private void stopVideo() {
        viewHolder.videoView.stopPlayback();
        viewHolder.videoView.setVisibility(View.GONE);
        viewHolder.fullscreenVideo.setVisibility(View.GONE);
    }

    /**
     * Each SchemeProxy test is tried in order and the first match acts; a URL that matches none
     * does nothing here. A play link passes null, so it only resumes the current sound, and the
     * inventory link goes through callOnClick so ClickHandler also closes the slides list first.
     */
    private void handleUrl(String url) {
        if (SchemeProxy.isPlaySound(url)) {
            playSound(null);
        }
        else if (SchemeProxy.isStopSound(url)) {
            stopSound();
        }
        else if (SchemeProxy.isMaximizeView(url)) {
            resizeWebView(true);
        }
        else if (SchemeProxy.isMinimizeView(url)) {
            resizeWebView(false);
        }
        else if (SchemeProxy.isShowInventory(url)) {
            viewHolder.inventoryButton.callOnClick();
        }
        else if (SchemeProxy.isShowNotes(url)) {
            clickHandler.handleNotes();
        }
        else if (SchemeProxy.isStartQRReader(url)) {
            clickHandler.handleQrCode();
        }
        else if (SchemeProxy.isTogglePreviousSlides(url)) {
            clickHandler.handleSlides();
        }
        else if (SchemeProxy.isStartSelfie(url)) {
            clickHandler.handleSelfie();
        }
        else if (SchemeProxy.isToggleMinimizeView(url)) {
            viewHolder.fullScreen.setVisibility(View.GONE);
        }
        else if (SchemeProxy.isCloseGame(url)) {
            clickHandler.handleClose();
        }
        else if (SchemeProxy.isBuyCheat(url)) {
            clickHandler.handleCheat();
        }
        else if (SchemeProxy.isGameFinished(url)) {
            IntentManager.gameFinished(getActivity(), url);
        }
        else if (SchemeProxy.isRateGame(url)) {
            gamePlayAdapter.rateGame(url);
        }
        else if (SchemeProxy.isAddInventoryItem(url)) {
            // Adding an item, the next slide and showing an item all pass the whole URL to
            // IntentManager.scan.
            IntentManager.scan(getActivity(), url);
        }
        else if (SchemeProxy.isNextSlide(url)) {
            IntentManager.scan(getActivity(), url);
        }
        else if (SchemeProxy.isShowInventoryItem(url)) {
            IntentManager.scan(getActivity(), url);
        }
    }

    /**
     * Posted 30 seconds after each GPS fix; a newer fix removes and reposts it, so it fires only
     * when GPS fixes stop.
     */
    private Runnable noGpsCallback = new Runnable() {

        @Override
        public void run() {
            viewHolder.noGps.setVisibility(View.VISIBLE);
        }
    };

    private class ClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Any button other than slides closes the slides list by popping the "SLIDES" entry
            // and everything above it. Calls made straight from handleUrl skip this step.
            if (v != viewHolder.slidesButton) {
                getFragmentManager().popBackStack("SLIDES", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            if (v == viewHolder.fullScreen) {
                handleFullscreenButton(v);
            }
            else if (v == viewHolder.fullScreenButton) {
                handleFullscreenButton(v);
            }
            else if (v == viewHolder.closeButton) {
                handleClose();
            }
            else if (v == viewHolder.newInventory) {
                handleNewInventory();
            }
            else if (v == viewHolder.slidesButton) {
                handleSlides();
            }
            else if (v == viewHolder.qrcodeButton) {
                handleQrCode();
            }
            else if (v == viewHolder.inventoryButton) {
                handleInventory();
            }
            else if (v == viewHolder.notesButton) {
                handleNotes();
            }
            else if (v == viewHolder.selfieButton) {
                handleSelfie();
            }
            else if (v == viewHolder.cheatButton) {
                handleCheat();
            }
        }

        /**
         * The fullScreenButton maximizes the WebView; the fullScreen view, shown only while
         * maximized, minimizes it.
         */
        private void handleFullscreenButton(View view) {
            resizeWebView(view == viewHolder.fullScreenButton);
        }

        private void handleClose() {
            getActivity().finish();
        }

        private void handleNewInventory() {
            // Hides the new-inventory badge that Receiver.onNewInventory shows.
            viewHolder.newInventory.setVisibility(View.INVISIBLE);
        }

        /**
         * Toggles the slides list: it is added under the back-stack name "SLIDES" when no fragment
         * with its tag exists, otherwise that entry is popped.
         */
        private void handleSlides() {
            if (getFragmentManager().findFragmentByTag(SlidesFragment.class.getName()) == null) {
                getFragmentManager()
                    .beginTransaction()
                    .addToBackStack("SLIDES")
                    .add(
                            R.id.container,
                            Fragment.instantiate(getActivity(), SlidesFragment.class.getName(), getArguments()),
                            SlidesFragment.class.getName())
                    .commit();
            } else {
                getFragmentManager().popBackStack("SLIDES", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        /**
         * Adds a new scanner each time under an unnamed back-stack entry, so back removes it.
         */
        private void handleQrCode() {
            getFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .add(
                        R.id.container,
                        Fragment.instantiate(getActivity(), ScannerFragment.class.getName()),
                        ScannerFragment.class.getName())
                .commit();
        }

        /**
         * Same toggle as handleSlides, keyed on the inventory tag and the "INVENTORY" back-stack
         * name.
         */
        private void handleInventory() {
            if (getFragmentManager().findFragmentByTag(InventoryFragment.class.getName()) == null) {
                getFragmentManager()
                    .beginTransaction()
                    .addToBackStack("INVENTORY")
                    .add(
                            R.id.container,
                            Fragment.instantiate(getActivity(), InventoryFragment.class.getName(), getArguments()),
                            InventoryFragment.class.getName()).commit();
            } else {
                getFragmentManager().popBackStack("INVENTORY", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

        }

        /**
         * Hides the fragment tagged with GameFragment's class name, so this screen must have been
         * added under that tag. Both the hide and the add sit in one unnamed back-stack entry, so
         * back reverses them together.
         */
        private void handleNotes() {
            getFragmentManager()
                    .beginTransaction()
                    .addToBackStack(null)
                    .hide(getFragmentManager().findFragmentByTag(GameFragment.class.getName()))
                    .add(
                            R.id.container,
                            Fragment.instantiate(getActivity(), NotesFragment.class.getName(), getArguments()),
                            NotesFragment.class.getName())
                    .commit();
        }

        private void handleSelfie() {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File output = new File(getActivity().getExternalCacheDir(), "selfie.jpg");
            // Any earlier selfie.jpg is deleted so a previous photo is not left at the path the
            // preview reads.
            output.delete();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
            startActivityForResult(intent, REQUEST_SEND_PHOTO);
        }

        /**
         * Picks one of four dialogs in order: cheating not allowed, not enough credit, first
         * cheat, whose OK toggles the cheat without buying, or the priced offer with Cancel and
         * Buy. The price comes from an integer resource formatted into the message.
         */
        private void handleCheat() {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            if (!gamePlayAdapter.canCheat()) {
                alertBuilder.setMessage(R.string.game_play_cheat_not_allowed);
                alertBuilder.setPositiveButton(android.R.string.ok, null);
            } else if (!gamePlayAdapter.canBuyCheat()) {
                alertBuilder.setMessage(R.string.game_play_cheat_not_enugh_credit);
                alertBuilder.setPositiveButton(android.R.string.ok, null);
            } else if (gamePlayAdapter.isFirstCheat()) {
                alertBuilder.setMessage(getString(R.string.game_play_buying_cheat_first_message));
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gamePlayAdapter.toggleCheat();
                    }
                });
            } else {
                alertBuilder.setMessage(String.format(getString(R.string.game_play_buying_cheat_message), getResources().getInteger(R.integer.game_play_cheat_price)));
                alertBuilder.setNegativeButton(android.R.string.cancel, null);
                alertBuilder.setPositiveButton(R.string.game_play_buy_cheat, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gamePlayAdapter.buyCheat();
                    }
                });
            }
            alertBuilder.show();            
        }
    }

    private class WebClient extends WebViewClient {
        /**
         * Per-client flag; one WebClient is made in onViewCreated, so the fill script runs only
         * after the first page that finishes in that view.
         */
        private boolean loaded = false;
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every URL goes to handleUrl; returning true for scheme URLs keeps the WebView from
            // navigating to them, while other URLs load normally.
            handleUrl(url);
            return url.startsWith(SchemeProxy.SCHEME);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            if (!loaded) {
                loaded = true;
                // For each input that has a name, the script sets its value from getValue (an
                // empty string for unknown names) and, on blur, sends the pair [name, value] to
                // setValue. Example: an input named "answer" left with "42" stores answer=42.
                String[] lines = new String[] {
                        "var inputs = document.querySelectorAll('input[name]');",
                        "for (i = 0; i < inputs.length; ++i)",
                        "{",
                        "inputs[i].value = window.android.getValue(inputs[i].name);",
                        "inputs[i].onblur = function (e) { window.android.setValue([e.target.name, e.target.value]); };",
                        "}"
                        };
                view.loadUrl("javascript:{" + TextUtils.join(" ", lines) + "}");
            }

            // Loaded after every finished page, including the first, unlike the one-time fill
            // script.
            view.loadUrl(getString(R.string.update_game_flow));
        }
    }

    private class ChromeClient extends WebChromeClient {
        /**
         * Non-null exactly while a page's fullscreen view is showing; onBackPress tests this
         * through isCustomViewShown.
         */
        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Messages starting with the app scheme are reported as handled; others fall through
            // to default handling.
            return consoleMessage.message().startsWith(SchemeProxy.SCHEME);
        }

        // Fullscreen Video Implementation
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            mCustomView = view;
            mCustomViewCallback = callback;
            // The scaled container is hidden and the page's view goes into the same
            // fullscreenVideo overlay that playVideo uses.
            viewHolder.container.setVisibility(View.INVISIBLE);
            viewHolder.fullscreenVideo.addView(mCustomView);
            viewHolder.fullscreenVideo.setVisibility(View.VISIBLE);
            viewHolder.fullscreenVideo.bringToFront();
        }

        @Override
        public void onHideCustomView() {
            // The null check makes a second hide call do nothing; the callback is told only after
            // the view has been removed from the overlay.
            if (mCustomView != null) {
                mCustomView.setVisibility(View.GONE);
                viewHolder.fullscreenVideo.removeView(mCustomView);
                mCustomView = null;
                viewHolder.fullscreenVideo.setVisibility(View.GONE);
                mCustomViewCallback.onCustomViewHidden();
                viewHolder.container.setVisibility(View.VISIBLE);
            }
        }

        public boolean isCustomViewShown() {
            return mCustomView != null;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNegativeButton(android.R.string.ok, null)
                .show();

            // The script's alert returns at once rather than waiting for the dialog, and returning
            // true tells the WebView not to show its own alert.
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // The page's confirm gets true for OK and false for Cancel.
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        result.confirm();
                    } else {
                        result.cancel();
                    }
                }
            };

            new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setPositiveButton(android.R.string.ok, clickListener)
                // Back or a tap outside answers the page as Cancel does.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .show();
            return true;
        }
    }

    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched by string; which of them arrive depends on the filters
            // registered in onStart.
            String action = intent.getAction();
            if ("com.telmerel.intent.action.TOGGLE_CHEAT".equals(action)) {
                toggleCheat();
            } else if ("com.telmerel.intent.action.CURRENT_SLIDE_CHANGED".equals(action)) {
                currentSlideChanged();
            } else if ("com.telmerel.intent.action.TIMER".equals(action)) {
                onTimer();
            } else if ("com.telmerel.intent.action.PLAY_SOUND".equals(action)) {
                String data = intent.getStringExtra(IntentManager.EXTRA_PLAY_SOUND);
                playSound(data);
            } else if ("com.telmerel.intent.action.STOP_SOUND".equals(action)) {
                stopSound();
            } else if ("com.telmerel.intent.actionACTION_PLAY_VIDEO".equals(action)) {
                String data = intent.getStringExtra(IntentManager.EXTRA_DATA);
                playVideo(data);
            } else if ("com.telmerel.intent.actionACTION_STOP_VIDEO".equals(action)) {
                stopVideo();
            } else if ("com.telmerel.intent.action.NEW_INVENTORY".equals(action)) {
                onNewInventory();
            } else if (IntentManager.ACTION_LOCATION_CHANGED.equals(action)) {
                onLocationChanged(intent);
            }
        }

        /**
         * Refreshes the header for the new slide, shows the zero-based index plus one (index 2
         * shows "3"), reloads the WebView with the slide URL and maximizes it.
         */
        private void currentSlideChanged() {
            viewHolder.title.setText(gamePlayAdapter.getTitle());
            viewHolder.location.setText(gamePlayAdapter.getLocation());
            viewHolder.locationLabel.setText(gamePlayAdapter.getLocationLabel());
            viewHolder.slideCurrent.setText(String.format("%s", gamePlayAdapter.getCurrentSlideIndex() + 1));
            viewHolder.slidesTotal.setText(String.format(getString(R.string.game_play_total_slides_format), gamePlayAdapter.getSlidesCount()));
            viewHolder.time.setText(gamePlayAdapter.getElapsedTime());
            viewHolder.webView.loadUrl(gamePlayAdapter.getUrl().toString());

            resizeWebView(true);
        }

        private void toggleCheat() {
            // When showCompass is true the compass corner is shown and the cheat corner hidden,
            // and the reverse otherwise.
            viewHolder.rightCornerCheat.setVisibility(gamePlayAdapter.showCompass() ? View.INVISIBLE : View.VISIBLE);
            viewHolder.rightCornerCompass.setVisibility(!gamePlayAdapter.showCompass() ? View.INVISIBLE : View.VISIBLE);

            // The compass and distance are filled only when the compass corner is visible after
            // the switch.
            if (viewHolder.rightCornerCompass.getVisibility() == View.VISIBLE) {
                viewHolder.compass.setCurrentLocation(gamePlayAdapter.getCurrentLocation());
                viewHolder.compass.setTargetLocation(gamePlayAdapter.getTargetLocation());
                viewHolder.distance.setText(gamePlayAdapter.getDistanceText());
            }
        }

        private void onTimer() {
            viewHolder.time.setText(gamePlayAdapter.getElapsedTime());
        }

        private void onNewInventory() {
            viewHolder.newInventory.setVisibility(View.VISIBLE);
        }

        /**
         * The location extra must be present, since its provider is read at once. A GPS fix hides
         * the marker and restarts the 30-second timer; fixes from any other provider show it at
         * once. Example: GPS fixes at 0 s and 20 s and none after show the marker at 50 s.
         */
        private void onLocationChanged(Intent intent) {
            Location location = intent.getParcelableExtra(LocationService.EXTRA_LOCATION);
            boolean isGps = LocationManager.GPS_PROVIDER.equals(location.getProvider());

            if (isGps) {
                handler.removeCallbacks(noGpsCallback);
                viewHolder.noGps.setVisibility(View.INVISIBLE);
                handler.postDelayed(noGpsCallback, NO_GPS_VISIBLE_AFTER_INTERVAL);
            } else {
                viewHolder.noGps.setVisibility(View.VISIBLE);
            }

            viewHolder.compass.setCurrentLocation(location);
            viewHolder.distance.setText(gamePlayAdapter.getDistanceText(location));
            viewHolder.location.setText(gamePlayAdapter.getLocation());
            viewHolder.locationLabel.setText(gamePlayAdapter.getLocationLabel());
        }
    }

    @SuppressWarnings("unused")
    private class JavascriptInjection {

        /**
         * Page input values by input name; getWebViewState copies this for saved state and
         * setWebViewState merges a restored copy in.
         */
        private final Bundle values = new Bundle();

        // The page calls in on its own thread and state is saved on the main thread, so the
        // values are only touched while holding this object.
        @JavascriptInterface
        public synchronized void setValue(String [] data) {
            // data[0] is the input name and data[1] its value, as sent by the blur handler, so the
            // array needs at least two elements.
            values.putString(data[0], data[1]);
            Log.i(JavascriptInjection.class.getName(), TextUtils.join(":", data));
        }

        @JavascriptInterface
        public synchronized String getValue(String name) {
            // Unknown names return an empty string, so inputs with no saved value are cleared.
            return values.getString(name, "");
        }

        @JavascriptInterface
        public String getUrl() {
            return gamePlayAdapter.getUrl().toString();
        }

        public synchronized void setWebViewState(Bundle bundle) {
            if (bundle != null) {
                // A null bundle leaves the values unchanged; otherwise its keys are merged in,
                // overwriting equal names.
                values.putAll(bundle);
            }
        }

        public synchronized Bundle getWebViewState() {
            // A copy is returned so later setValue calls do not change the bundle already handed
            // to saved state.
            return new Bundle(values);
        }
    }
}
