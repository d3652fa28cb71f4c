/*
 * Shows one game's details and drives its purchase, download, play and delete actions.
 * onCreateView inflates the layout, binds the views and registers a layout listener that, once the
 * image has a height, sizes the image, category, preview, description and rating views from
 * measured values; onViewCreated fills the texts and loads screen-scaled images through Picasso,
 * the main image cut by a mask bitmap. The action buttons and the video button share one click
 * handler, which starts one of four AsyncTasks. Each task records itself in currentTask, which
 * blocks new actions while it runs, and each finishes by recomputing the button states from the
 * adapter.
 */
package com.telmerel.app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.common.base.Strings;
import com.telmerel.app.Arguments;
import com.telmerel.app.R;
import com.telmerel.app.activities.AuthenticatorActivity;
import com.telmerel.app.activities.GameActivity;
import com.telmerel.app.adapters.GameDetailAdapter;
import com.telmerel.app.auth.TelmerelUser;
import com.telmerel.app.common.AsyncTaskWithProgress;
import com.telmerel.app.data.Game;
import com.telmerel.app.managers.NetworkManager;
import com.telmerel.app.services.LocationService;
import com.telmerel.app.utils.FileHelper;
import com.telmerel.app.utils.UiHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;

/**
 * Deprecation warnings come from calls such as Resources.getDrawable(int) in the rating setup.
 */
@SuppressWarnings("deprecation")
public class DetailFragment extends BaseFragment implements View.OnTouchListener {

    /**
     * Fields stay package-private because the generated injector in the same package assigns them
     * directly.
     */
    @InjectView(R.id.game_detail_titleField)
    TextView title;

    @InjectView(R.id.game_detail_categoryField)
    TextView category;

    @InjectView(R.id.game_detail_distanceValue)
    TextView distance;

    @InjectView(R.id.game_detail_playedValue)
    TextView played;

    @InjectView(R.id.game_detail_lengthValue)
    TextView length;

    @InjectView(R.id.game_detail_creatorValue)
    TextView creator;

    @InjectView(R.id.game_detail_descField)
    TextView description;

    @InjectView(R.id.game_detail_previewCaption)
    TextView preview;

    @InjectView(R.id.game_detail_imageField)
    ImageView image;

    @InjectView(R.id.game_detail_videoPlayButton)
    ImageView videoPlayButton;

    @InjectView(R.id.game_detail_line_top)
    ImageView lineTop;

    @InjectView(R.id.game_detail_line_center)
    ImageView lineCenter;

    @InjectView(R.id.game_detail_line_bottom)
    ImageView lineBottom;

    @InjectView(R.id.game_detail_mainScrollView)
    ScrollView scrollView;

    @InjectView(R.id.game_detail_ratingContainer)
    FrameLayout ratingContainer;

    @InjectView(R.id.game_detail_topButton)
    TextView topButton;

    @InjectView(R.id.game_detail_centerButton)
    TextView centerButton;

    @InjectView(R.id.game_detail_bottomButton)
    TextView bottomButton;

    @InjectView(R.id.game_detail_downloadProgressBar)
    ProgressBar progressBar;

    /**
     * Created once per fragment instance in onCreate, shown by DownloadGameTask, and given its
     * cancel listener when a download is confirmed.
     */
    ProgressDialog progressDialog;

    /**
     * Created in onCreateView; setButtonStates and every task query or change the game's purchase
     * and download state through it.
     */
    GameDetailAdapter adapter;

    /**
     * One listener instance serves all four clickable views, telling them apart by identity.
     */
    ClickHandler clickHandler = new ClickHandler();

    /**
     * Null or the last task started; a task counts as busy while it is non-null, not cancelled and
     * not FINISHED, which is the test the click handlers apply.
     */
    AsyncTask currentTask = null;

    // Makes the layout-dependent setup run once per view; onCreateView sets it for each new view.
    // The listener stays registered, and later layout passes are skipped.
    private boolean needResize = true;

    // Sizes and positions that depend on the measured layout, computed once per view.
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Height must be valid, so wait for the image height.
            if (image.getHeight() != 0 && needResize) {
                // Cleared before the setup steps because they change layout params and so cause
                // further layout passes; without it setupPreview's additive margin would keep
                // growing on every pass.
                needResize = false;

                setupImage();
                setupCategory();
                setupPreview();
                setupDescription();
                setupRating();
            }
        }

        // Puts the image below half of the top line's measured height, e.g. a 40 px line gives a
        // 20 px top margin (integer division).
        private void setupImage() {
            ViewGroup.MarginLayoutParams imageLayoutParams = (ViewGroup.MarginLayoutParams)image.getLayoutParams();
            imageLayoutParams.topMargin = lineTop.getHeight() / 2;
            image.setLayoutParams(imageLayoutParams);
        }

        // The gap under the category is 5% of the image height, truncated: a 300 px image gives 15
        // px.
        private void setupCategory(){
            ViewGroup.MarginLayoutParams categoryLayoutParams = (ViewGroup.MarginLayoutParams)category.getLayoutParams();
            categoryLayoutParams .bottomMargin = (int)(image.getHeight() * 0.05f);
            category.setLayoutParams(categoryLayoutParams);
        }

        // Adds to the margin already set in the layout rather than replacing it; on a 1080 px wide
        // screen it adds 151 px (151.875 truncated).
        private void setupPreview(){
            ViewGroup.MarginLayoutParams previewLayoutParams = (ViewGroup.MarginLayoutParams)preview.getLayoutParams();
            previewLayoutParams.leftMargin += (int)(getResources().getDisplayMetrics().widthPixels * 0.140625f);
            preview.setLayoutParams(previewLayoutParams);
        }

        // Sizes the description from on-screen positions, so it depends on the category margin set
        // just before.
        private void setupDescription() {

            ViewGroup.MarginLayoutParams categoryLayoutParams = (ViewGroup.MarginLayoutParams)category.getLayoutParams();
            ViewGroup.MarginLayoutParams descriptionLayoutParams = (ViewGroup.MarginLayoutParams)description.getLayoutParams();

            Rect descriptionRect = new Rect();
            description.getGlobalVisibleRect(descriptionRect);

            Rect categoryRect = new Rect();
            category.getGlobalVisibleRect(categoryRect);

            // Both rects are global coordinates. Example: screen 1920, description top 1000,
            // category margin 15, category top 700, status bar 75 gives 1920 - 1000 - 15 = 905,
            // then 905 + 700 - 75 = 1530 px.
            int height = getResources().getDisplayMetrics().heightPixels - descriptionRect.top - categoryLayoutParams.bottomMargin;
            height += categoryRect.top - UiHelper.getStatusBarHeight(getResources());
            descriptionLayoutParams.height = height;

            description.setLayoutParams(descriptionLayoutParams);
            // With a fixed height the text scrolls inside the TextView itself, which onTouch
            // coordinates with the outer ScrollView.
            description.setMovementMethod(new ScrollingMovementMethod());
        }

        private void setupRating() {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)ratingContainer.getLayoutParams();

            // Keeps 1 - 0.5796875 of the center line's width: a 1080 px line gives 1080 - 626.0625
            // = 453.9375, stored as 453.
            params.width  = (int)(lineCenter.getWidth() - lineCenter.getWidth() * (0.46875f + 0.1109375f));
            // The cast applies before halving, and the result is negative, lifting the stars: a
            // 300 px image gives 300 - 285.47 = 14.53, cast to 14, halved to 7, so -7.
            params.topMargin = - (int)(image.getHeight() - image.getHeight() * 0.95156693f) / 2;

            ratingContainer.setLayoutParams(params);

            int rating = getGame().rating;

            // Stars are the children of the container's first child; star i turns yellow when i +
            // 1 <= rating, so rating 3 with five stars colours the first three and a rating of 0
            // leaves all white.
            for(int i = 0; i < ((ViewGroup)ratingContainer.getChildAt(0)).getChildCount(); i++){

                int resID = (i + 1 <= rating) ? R.drawable.star_yellow : R.drawable.star_white;

                ((ImageView)((ViewGroup)ratingContainer.getChildAt(0)).getChildAt(i))
                        .setImageDrawable(getResources().getDrawable(resID));
            }
        }
    };

    /**
     * Cuts the loaded image to the shape of the mask drawable; the key names this transformation
     * in Picasso's cache keys.
     */
    private Transformation transform = new Transformation() {

        @Override
        public Bitmap transform(Bitmap source) {

            Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());

            // The mask is decoded per call and scaled to the incoming bitmap, so it always matches
            // the resize set in onViewCreated; the unscaled copy is freed at once.
            Bitmap orig = BitmapFactory.decodeResource(getResources(), R.drawable.game_detail_image_mask);
            Bitmap mask = Bitmap.createScaledBitmap(orig, source.getWidth(), source.getHeight(), true);
            orig.recycle();

            Canvas canvas = new Canvas(result);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            // corners
            canvas.drawBitmap(source, 0, 0, null);
            // DST_IN keeps the already drawn game image only where the mask has alpha, scaled by
            // that alpha, so areas clear in the mask become transparent.
            canvas.drawBitmap(mask, 0, 0, paint);

            paint.setXfermode(null);
            mask.recycle();
            // Picasso requires the source to be recycled when a transform returns a different
            // bitmap; the mask copy is freed as well.
            source.recycle();
            return result;
        }

        @Override
        public String key() {
            // A constant key, so every image loaded with this transformation shares the same cache
            // suffix.
            return "transformDetail";
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts indeterminate until the first progress report; setProgressNumberFormat(null)
        // hides the count text so only the percentage shows, and cancelling by back or outside
        // touch fires the listener set when a download starts.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getResources().getString(R.string.game_detail_downloading));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setProgressNumberFormat(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment's container receives the returned view.
        View view = inflater.inflate(R.layout.game_detail, container, false);

        ButterKnife.inject(this, view);
        // Reset for each new view, since the fragment instance can outlive its views and the
        // layout listener runs its setup only while this is true.
        needResize = true;
        // Registered on the new view's tree, where it first sees a non-zero image height.
        view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        scrollView.setOnTouchListener(this);
        description.setOnTouchListener(this);
        adapter = new GameDetailAdapter(getActivity());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Game game = getGame();

        title.setText(game.title);

        // Category.
        category.setText(UiHelper.getCategoryCaption(getActivity(), game.categories));
        category.setBackgroundColor(UiHelper.getCategoryColor(getActivity(), game.categories));

        // Distance is dependent on the current location.
        Location location = LocationService.with(getActivity()).current();

        float dist;

        // Without a location fix or a game location, the distance shows 0 instead of failing.
        if (location == null || game.getLocation() == null) {
            dist = 0f;
        }else {
            // distanceTo returns metres, so 2500 m shows as 2.5.
            dist = location.distanceTo(game.getLocation()) / 1000.0f; // Distance in km
        }

        // The layout text serves as the format pattern, here taking distance and slide number;
        // since it is overwritten, this must run once per inflated view, as the other formatted
        // fields below.
        distance.setText(String.format(distance.getText().toString(), dist, game.slideNum));

        // Times the game has been played.
        played.setText(String.format(played.getText().toString(), game.playedTime));

        //length
        Location currentLocation = LocationService.with(getActivity()).current();
        Location gameLocation = game.getLocation();

        int steps;

        // Steps assume 0.76 m per step: 1520 m gives 2000; with no location on either side the
        // count is 0.
        if (currentLocation == null || gameLocation == null) steps = 0;
        else steps = (int)(currentLocation.distanceTo(gameLocation) / 0.760f);

        length.setText(String.format(length.getText().toString(), game.playTime, steps));

        // The game designer.
        creator.setText(String.format(creator.getText().toString(), game.creator));

        // Text description.
        description.setText(game.longDesc);

        // Buttons.
        setButtonStates(false);
        topButton.setOnClickListener(clickHandler);
        centerButton.setOnClickListener(clickHandler);
        bottomButton.setOnClickListener(clickHandler);
        progressBar.setVisibility(View.INVISIBLE);

        // Video
        videoPlayButton.setVisibility(Strings.isNullOrEmpty(game.teaserID) ? View.INVISIBLE : View.VISIBLE);
        videoPlayButton.setOnClickListener(clickHandler);

        // Images
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Each line is scaled to the screen width at a fixed ratio; on a 1080 px screen the
        // heights are 82, 168 and 94 px after truncation.
        Picasso.with(getActivity())
                .load(R.drawable.game_detail_line_top)
                .resize(displayMetrics.widthPixels, (int) (displayMetrics.widthPixels * 0.0765625f))
                .into(lineTop);

        Picasso.with(getActivity())
                .load(R.drawable.game_detail_line_center)
                .resize(displayMetrics.widthPixels, (int)(displayMetrics.widthPixels * 0.15625f))
                .into(lineCenter);

        Picasso.with(getActivity())
                .load(R.drawable.game_detail_line_bottom)
                .resize(displayMetrics.widthPixels, (int)(displayMetrics.widthPixels * 0.0875f))
                .into(lineBottom);

        Picasso picasso = Picasso.with(getActivity());
        RequestCreator requestCreator;

        // A stored local copy is preferred only when its path is set and the file exists;
        // otherwise the image comes from its URL.
        if (game.detailImagePath != null && new File(game.detailImagePath).exists()) {
            requestCreator = picasso.load(new File(game.detailImagePath));
        }else {
            requestCreator = picasso.load(Uri.parse(game.detailImageUrl));
        }

        // The image is 0.548 of the screen width high (1080 gives 591 px), cropped to fill, then
        // masked at that size.
        requestCreator
                .resize(displayMetrics.widthPixels, (int)(displayMetrics.widthPixels * 0.548f))
                .centerCrop()
                .transform(transform)
                .into(image);
    }

    /**
     * Always returns false so the touched view still handles the event; it only adjusts parent
     * interception.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == description) {
            // Keep the parent from intercepting while the description can scroll.
            boolean disallowIntercept = description.canScrollVertically(1) || description.canScrollVertically(-1);
            // Either direction counts, so a description scrolled to its top still keeps the
            // gesture while it can scroll down.
            description.getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
        }
        else if (v == scrollView) {
            // Allow all events to be done by parent.
            description.getParent().requestDisallowInterceptTouchEvent(false);
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (currentTask != null) {
            // Only a download is interrupted; other tasks are flagged cancelled and run to
            // completion, and AsyncTask then calls onCancelled instead of onPostExecute, so a
            // pending play never launches GameActivity after a pause.
            currentTask.cancel(currentTask instanceof DownloadGameTask);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forgets any task so the buttons accept clicks again, then rebuilds their state from the
        // adapter, which picks up changes made while paused.
        currentTask = null;
        setButtonStates(false);
    }

    /**
     * Top and bottom buttons show only when the game is purchased, downloadable and downloaded,
     * and the center button shows in every other case. Example: purchased and downloadable but not
     * downloaded shows the center button with the download text. While working, the center text is
     * cleared and the progress bar shows.
     */
    private void setButtonStates(boolean working) {
        Game game = getGame();
        boolean hasGame = adapter.isDownloaded(game);
        boolean purchased = adapter.isPurchased(game);
        boolean download = game.downloadable;

        centerButton.setText(
            working ? null :
            !purchased ? String.format(getString(R.string.game_detail_credit_format), game.price) :
            getString(!game.downloadable ? R.string.game_detail_play : R.string.game_detail_download));

        progressBar.setVisibility(working ? View.VISIBLE : View.INVISIBLE);

        centerButton.setVisibility(
                purchased &&
                download &&
                hasGame ? View.INVISIBLE : View.VISIBLE);

        topButton.setVisibility(
                !purchased ||
                !download ||
                !hasGame ?  View.INVISIBLE : View.VISIBLE);

        bottomButton.setVisibility(topButton.getVisibility());
    }

    private class PlayGameTask extends AsyncTask<Game, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            currentTask = this;
            setButtonStates(false);
        }

        @Override
        protected Boolean doInBackground(Game... params) {
            // Downloadable games need no background work; others succeed only if the adapter can
            // start online play.
            return params[0].downloadable || adapter.playOnlineGame(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            setButtonStates(false);

            // GameActivity starts whatever the result, receiving this fragment's argument bundle
            // under the Arguments class name as its key.
            Intent intent = new Intent(getActivity(), GameActivity.class);
            intent.putExtra(Arguments.class.getName(), getArguments());
            startActivity(intent);
        }
    }

    private class DeleteGameTask extends AsyncTask<Game, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            currentTask = this;
        }

        @Override
        protected Boolean doInBackground(Game... params) {
            // Fails without calling the adapter unless exactly one game is given.
            return (params != null && params.length == 1) && adapter.deleteGame(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            setButtonStates(false);
        }
    }

    private class BuyGameTask extends AsyncTask<Game, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            currentTask = this;
        }

        @Override
        protected Boolean doInBackground(Game... params) {
            // Same single-game rule as deletion.
            return (params != null && params.length == 1) && adapter.buyGame(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            setButtonStates(false);
        }
    }

    /**
     * Public and an AsyncTaskWithProgress so the adapter's download code can report progress from
     * its worker thread through publishProgressFromThread.
     */
    public class DownloadGameTask extends AsyncTask<Game, Integer, Boolean> implements AsyncTaskWithProgress {

        Game game = null;

        @Override
        protected void onPreExecute() {
            currentTask = this;
            // Shows the progress bar and blanks the center text before the dialog resets to an
            // indeterminate 0 of 100.
            setButtonStates(true);
            progressDialog.setIndeterminate(true);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Game... params) {
            if (params != null && params.length == 1) {
                game = params[0];
                return adapter.downloadGame(game, this);
            }

            return false;
        }

        @Override
        protected void onCancelled() {
            // Runs in place of onPostExecute after a cancel from onPause or from the dialog,
            // closing the dialog and restoring the buttons.
            progressDialog.dismiss();
            setButtonStates(false);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.dismiss();
            setButtonStates(false);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            progressDialog.setIndeterminate(false);

            // progress[0] is the total and progress[1] the amount done; the multiply is done in
            // long so large byte counts cannot overflow int, e.g. 500 of 2000 gives 25.
            int max = progress[0];
            int processed = progress[1];
            int percent = (int) (processed * 100L / max);

            progressDialog.setMax(100);
            progressDialog.setProgress(percent);
        }

        @Override
        public void publishProgressFromThread(Integer... values) {
            // publishProgress is protected in AsyncTask, so this public method exposes it; the
            // values reach onProgressUpdate on the main thread.
            publishProgress(values);
        }
    }

    private class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == centerButton) {
                clickCenterButton();
            }
            else if (v == topButton) {
                clickTopButton();
            }
            else if (v == bottomButton) {
                clickBottomButton();
            }
            else if (v == videoPlayButton) {
                if (NetworkManager.hasConnection(getActivity(), true)) {
                    // Opens the game's teaser in the YouTube standalone player from time 0,
                    // autoplaying, not in lightbox mode, only after the connection check passes.
                    Intent intent = YouTubeStandalonePlayer.createVideoIntent(
                            getActivity(),
                            getString(R.string.google_api_key),
                            getGame().teaserID,
                            0,
                            true,
                            false);

                    startActivity(intent);
                }
            }
        }

        private void clickCenterButton() {
            // Ignores the click while another task is busy.
            if (currentTask != null &&
                !currentTask.isCancelled() &&
                currentTask.getStatus() != AsyncTask.Status.FINISHED) {
                return;
            }

            // If not purchased yet.
            if (!adapter.isPurchased(getGame())) {
                if (TelmerelUser.getCurrentUser() == null) {
                    // Must be logged in first.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.game_detail_login_first)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(R.string.game_detail_login, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), AuthenticatorActivity.class);
                                    startActivity(intent);
                                }
                            })
                            .show();
                }
                else if (!adapter.hasEnoughCredit(getGame())) {
                    // Must have enough credit to buy.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.game_detail_not_enough_credit_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
                else {
                    // Ask if should buy.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.game_detail_purchase_message)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(R.string.game_detail_purchase, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The buy task is created at confirmation time; its result
                                    // shows only through the refreshed button states.
                                    new BuyGameTask().execute(getGame());
                                }
                            })
                            .show();
                }
            }
            else if (!getGame().downloadable) {
                // Play if the game is meant to be played online.
                new PlayGameTask().execute(getGame());
            }
            else if (!adapter.isDownloaded(getGame())) {
                // Download only if the game is meant to be played offline, and
                // not downloaded yet to local device.
                int freeSpace = Math.round(FileHelper.getFreeSpaceInMegabyte());
                int size = (int)getGame().gameSizeMB;
                // Free space is rounded but the size truncated, and equality is refused: 500 MB
                // free with a 500 MB game is blocked, while 500.4 free (500) with 499.9 (499)
                // proceeds.
                if (freeSpace <= size) {
                    // Must have enough local storage space for downloading.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(String.format(getString(R.string.game_detail_not_enough_space_message), size))
                            .setNegativeButton(android.R.string.ok, null)
                            .show();
                }
                else {
                    // Ask if should download.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(String.format(getString(R.string.game_detail_download_message), size))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(R.string.game_detail_download, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final DownloadGameTask downloadGameTask = new DownloadGameTask();
                                    downloadGameTask.execute(getGame());
                                    // execute runs onPreExecute, which shows the dialog, before
                                    // returning, so the listener is attached right after; each
                                    // confirmed download replaces it, and cancelling the dialog
                                    // interrupts the task.
                                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            downloadGameTask.cancel(true);
                                        }
                                    });
                                }
                            })
                            .show();
                }
            }
        }

        private void clickTopButton() {
            // Starts play only when idle; execute returns the task itself, so currentTask holds it
            // even before onPreExecute would set it.
            if (currentTask == null ||
                currentTask.isCancelled() ||
                currentTask.getStatus() == AsyncTask.Status.FINISHED) {
                currentTask = new PlayGameTask().execute(getGame());
            }
        }

        private void clickBottomButton() {
            if (currentTask == null ||
                currentTask.isCancelled() ||
                currentTask.getStatus() == AsyncTask.Status.FINISHED) {
                // Same idle check as the top button, here for deleting the downloaded game.
                currentTask = new DeleteGameTask().execute(getGame());
            }
        }
    }
}
