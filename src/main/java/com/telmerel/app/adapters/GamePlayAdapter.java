/*
 * Holds the state of one game being played. It loads the game's slides and inventory items from
 * its downloaded content folder, tracks the slide on screen and the last slide reached, and stores
 * progress, start and finish times, cheats, credits and collected items through DataProvider.
 * start registers a local receiver for scans, game finish, proximity hits and location changes,
 * chooses the starting slide and requests location updates toward the slide after the last one
 * reached; stop undoes all three. Progress moves only through setLastVisitedSlideIndex, which
 * saves the step, retargets location updates and then shows that slide, which sends sound, video
 * and slide-change broadcasts via IntentManager. One instance is kept in a static field, replaced
 * by load and read by get.
 */
package com.telmerel.app.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.telmerel.app.R;
import com.telmerel.app.auth.TelmerelUser;
import com.telmerel.app.data.DataProvider;
import com.telmerel.app.data.Game;
import com.telmerel.app.data.GameContent;
import com.telmerel.app.data.GameInventory;
import com.telmerel.app.data.GameSlide;
import com.telmerel.app.data.StorageProvider;
import com.telmerel.app.managers.IntentManager;
import com.telmerel.app.proxy.BackendProxy;
import com.telmerel.app.proxy.SchemeProxy;
import com.telmerel.app.services.LocationService;
import com.telmerel.app.widget.CompassView;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class GamePlayAdapter {
	
	/**
	 * Used for every DataProvider, LocationService and IntentManager call and for resources,
	 * including from the timer thread and the rating task.
	 */
	private final Context context;
	
	private final Game game;
	/**
	 * Built once in the constructor and never reloaded; getSlides and getInventories hand out its
	 * lists.
	 */
	private final GameContent gameContent;
	
	/**
	 * The slide on screen, kept only in memory. It can differ from the last visited slide, which
	 * DataProvider stores; start sets it again unless the intent reports a saved state.
	 */
	private int currentSlideIndex;
	
	/**
	 * The same object is registered in start and unregistered in stop.
	 */
	private final Receiver receiver;
	
	//---------------------------------------------------------------------------------------------
	// ctor
	//---------------------------------------------------------------------------------------------
	private GamePlayAdapter(Context context, Game game) throws Exception {
		// Must be set before getGameContent runs, because that method reads context.
		this.context = context;
		this.receiver = new Receiver();
		
		this.game = game;
		// getGameContent throws when the game is not downloaded, so construction fails and load
		// leaves no instance.
		this.gameContent = this.getGameContent();
	}
	
	/**
	 * Builds a JSON object with a required "slides" entry and an optional "inventories" entry,
	 * turns it into GameContent, and also hands the result to the per-game DataProvider store.
	 */
	private GameContent getGameContent() throws Exception {
		JSONObject gameContent = new JSONObject();
		// Files are read from contentDirectory/<gameID>/slides.json and
		// contentDirectory/<gameID>/inventoryItems.json.
		File packagesRoot = StorageProvider.with(context).getContentDirectory();
		
		// slides
		File slidesNode = new File(new File(packagesRoot, this.game.gameID), "slides.json");
		// A missing slides.json is the only check made for whether the game is downloaded; the
		// inventory file may be absent.
		if (!slidesNode.exists()) {
			throw new Exception("Game is not downloaded!");
		}
		
		// Only the "slides" member of the file is kept. A file without it makes get throw a
		// JSONException, which reaches the caller of load.
		gameContent.put("slides", new JSONObject(Files.toString(slidesNode, Charsets.UTF_8)).get("slides"));
		
		// inventories
		File inventoriesNode = new File(new File(packagesRoot, this.game.gameID), "inventoryItems.json");
		String jsonInventories = null;
		if (inventoriesNode.exists()) {
			jsonInventories = Files.toString(inventoriesNode, Charsets.UTF_8);
		}
		// With no inventory file, put receives null, and org.json stores no "inventories" entry
		// for a null value.
		gameContent.put("inventories", jsonInventories != null ? new JSONObject(jsonInventories).get("inventoryItems") : null);
		
		GameContent content = GameContent.create(gameContent);
		// Every load re-initialises DataProvider's record for this game with the game and its
		// parsed content before returning.
		DataProvider.with(context).game(this.game.gameID).initialize(this.game, content);
		return content;
	}
	
	//---------------------------------------------------------------------------------------------
	// Lifecycle
	//---------------------------------------------------------------------------------------------
	public void start(Intent intent) {
		// Listens for the four actions that Receiver.onReceive dispatches; stop must unregister
		// the same receiver.
		new IntentManager.IntentFilterBuilder(context).onScan().onGameFinished().onProximityHit().onLocationChanged().registerLocal(this.receiver);
		
		// With a saved state the current slide is left as it is. Otherwise an ACTION_VIEW intent
		// starts at slide 0, and any other action resumes at the last visited slide, which is also
		// 0 when nothing is stored.
		if (!intent.getBooleanExtra("EXTRA_HAS_SAVED_STATE", false)) {
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				this.setCurrentSlideIndex(0);
				// Calls IntentManager.toggleCheat directly rather than this.toggleCheat, so the
				// cheat flag in DataProvider is not flipped here.
				IntentManager.toggleCheat(this.context);
			} else {
				this.setCurrentSlideIndex(this.getLastVisitedSlideIndex());
				IntentManager.toggleCheat(this.context);
			}
		}
		
		// Location updates always target the slide after the last visited one, whichever slide is
		// on screen.
		this.setupNextTarget(this.getLastVisitedSlideIndex());
		
		// On a fresh game the start time is still 0, so no timer runs until
		// onLastVisitedSlideIndexChanged records a start.
		this.startGameWatch();
	}
	
	public void stop() {
		// Unregistering first stops further handlers from changing state while location updates
		// and the timer are shut down. The static instance and currentSlideIndex stay, so start
		// can be called again.
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.receiver);
		
		LocationService.with(this.context).cancel();
		
		this.stopGameWatch();
	}
	
	//---------------------------------------------------------------------------------------------
	// Game
	//---------------------------------------------------------------------------------------------
	public String getTitle() {
		return this.game.title;
	}
	
	public String getLocationLabel() {

        String label;
        // Debug output is shown when the game's note starts with "gpsdebug=1" in any letter case,
        // because the note is lower-cased first.
        if (DataProvider.with(context).game(game.gameID).getNote().toLowerCase().startsWith("gpsdebug=1")) {
            Location currentLocation = this.getCurrentLocation();
            // "-1" without a fix
            label = currentLocation == null ? "-1" : String.format("%.3f, %.3f", currentLocation.getLatitude(), currentLocation.getLongitude());
        } else {
            label =  context.getString(R.string.game_play_location);
        }

        return label;
	}

	public String getLocation() {

        String text;
        // In debug mode this shows "fix accuracy; metres to target; target accuracy". The fix
        // accuracy is -1 without a fix, the distance is -1 without a fix or target, and the target
        // accuracy is -1 after the last slide.
        if (DataProvider.with(context).game(game.gameID).getNote().toLowerCase().startsWith("gpsdebug=1")) {
            Location location = this.getCurrentLocation();
            // The target is the slide after the last visited one; getSlide gives null past the
            // last slide.
            GameSlide targetSlide = this.getSlide(this.getLastVisitedSlideIndex()+1);
            // The ternary mixes int and float, so a missing fix prints as -1.00. Example: accuracy
            // 12.5, distance 143 and a target accuracy of 20 give "12.50; 143; 20.00".
            text = String.format("%.2f; %d; %.2f", location == null ? -1 : location.getAccuracy(), getDistanceInMeter(location), targetSlide == null ? -1 : targetSlide.getAccuracy());
        } else {
            // Outside debug mode this shows the location name of the slide on screen, not of the
            // target.
            text = this.getSlide(this.getCurrentSlideIndex()).locationName;
        }

        return text;
	}
	
	//---------------------------------------------------------------------------------------------
	// URL NAVIGATION
	//---------------------------------------------------------------------------------------------
	public Uri getUrl() {
		// Each slide's contentUrl is the page shown for the current slide.
		return Uri.parse(this.getSlide(this.getCurrentSlideIndex()).contentUrl);
	}
	
	//---------------------------------------------------------------------------------------------
	// Elapsed Time + Notes
	//---------------------------------------------------------------------------------------------
	public String getElapsedTime() {
		// Elapsed time is finish minus start once finished, and now minus start while running; it
		// is 0 when the game never started.
		long startTime = this.getStartTime();
		long endTime;
		if (startTime != 0) {
			if (this.getFinishTime() != 0) {
				endTime = this.getFinishTime();
			} else {
				endTime = Calendar.getInstance().getTimeInMillis();
			}
			startTime = endTime-startTime;
		} else {
			startTime = 0;
		}
		
		// formatElapsedTime gives "MM:SS" under an hour and "H:MM:SS" from an hour on, so there
		// are 2 or 3 parts, rebuilt with zero-padded hours. Example: 3725 s gives "1:02:05" and
		// then "01:02:05"; 125 s gives "02:05" and then "00:02:05".
		String formatTime = DateUtils.formatElapsedTime(startTime/1000);
		String[] formatParts = formatTime.split(":");
		int hours = 0;
		if (formatParts.length == 3) {
			hours = Integer.parseInt(formatParts[0].trim());
		}
		int minutes = Integer.parseInt(formatParts[formatParts.length-2].trim());
		int seconds = Integer.parseInt(formatParts[formatParts.length-1].trim());
		
		return String.format("%1$02d:%2$02d:%3$02d", hours, minutes, seconds);
	}
	
	//---------------------------------------------------------------------------------------------
	// Cheat
	//---------------------------------------------------------------------------------------------
	public boolean showCompass() {
		// The compass is shown exactly while this game's cheat is active.
		return this.hasCheat();
	}
	
	public boolean canCheat() {
		// Whether a cheat is offered depends on a flag on the current slide.
		return this.getSlide(this.getCurrentSlideIndex()).canCheat;
	}
	
	public boolean canBuyCheat() {
		// Credits equal to the price are enough.
		return DataProvider.with(this.context).global().getCredits() >= this.context.getResources().getInteger(R.integer.game_play_cheat_price);
	}
	
	public boolean isFirstCheat() {
		return DataProvider.with(this.context).global().isFirstCheat();
	}
	
	public void buyCheat() {
		// When either check fails nothing changes; otherwise the price is deducted from the global
		// credits before the cheat flag is flipped.
		if (this.canCheat() && this.canBuyCheat()) {
			int credits = DataProvider.with(this.context).global().getCredits();
			int price = this.context.getResources().getInteger(R.integer.game_play_cheat_price);
			DataProvider.with(this.context).global().setCredits(credits - price);
			
			this.toggleCheat();
		}
	}
	
	public boolean toggleCheat() {
		// Returns what DataProvider's toggle reports, and broadcasts the change so views can
		// refresh.
		boolean result = DataProvider.with(this.context).game(this.game.gameID).toggleCheat();
		IntentManager.toggleCheat(this.context);
		return result;
	}
	
	public boolean hasCheat() {
		return DataProvider.with(this.context).game(this.game.gameID).hasCheat();
	}
	
	public boolean isUnderDevelopment() {
		return this.game.underDevelopment;
	}
	
	//---------------------------------------------------------------------------------------------
	// Time
	//---------------------------------------------------------------------------------------------
	public long getStartTime() {
		// 0 means not started; the class uses this value throughout to detect a fresh game, and
		// getFinishTime uses 0 for not finished in the same way.
		return DataProvider.with(this.context).game(this.game.gameID).getStartTime();
	}
	
	public long getFinishTime() {
		return DataProvider.with(this.context).game(this.game.gameID).getFinishTime();
	}
	
	//---------------------------------------------------------------------------------------------
	// Slides
	//---------------------------------------------------------------------------------------------
	public List<GameSlide> getSlides() {
		return this.gameContent.slides;
	}
	
	public int getSlidesCount() {
		return this.getSlides().size();
	}
	
	public GameSlide getSlide(int slideIndex) {
		// Indices at or past the count give null; callers must not pass a negative index.
		return slideIndex < this.getSlidesCount() ? this.getSlides().get(slideIndex) : null;
	}
	
	public int getSlideIndex(String slideID) {
		// Linear search, where the first match wins; -1 when no slide has this ID.
		for (int i = 0; i < this.getSlidesCount(); i++) {
			if (this.getSlide(i).slideID.equals(slideID)) {
				return i;
			}
		}
		return -1;
	}
	
	public boolean isVisitedSlide(String slideID) {
		List<String> visitedSlides = DataProvider.with(this.context).game(this.game.gameID).getVisitedSlides();
		// A slide counts as visited when its ID is in the stored list.
		return visitedSlides.indexOf(slideID) > -1;
	}
	
	//---------------------------------------------------------------------------------------------
	// LastVisitedSlide
	//---------------------------------------------------------------------------------------------
	public int getLastVisitedSlideIndex() {
		// Falls back to 0 when no ID is stored or the stored ID matches no slide, so a fresh game
		// looks the same as one whose last visited slide is the first.
		String lastVisitedSlideID = DataProvider.with(this.context).game(this.game.gameID).getLastVisitedSlideID();
		for (int i = 0; i < this.getSlidesCount(); i++) {
			if (this.getSlide(i).slideID.equals(lastVisitedSlideID)) {
				return i;
			}
		}
		return 0;
	}
	
	public void setLastVisitedSlideIndex(int slideIndex) {
		// Indices past the last slide are ignored. Progress is saved first, which also retargets
		// location updates and collects slide items, and only then does the slide become current.
		if (slideIndex <= this.getSlidesCount()-1) {
			// 1. save last visited slide
			this.onLastVisitedSlideIndexChanged(slideIndex);
			
			// 2. zurück zum letzten Slide
			this.setCurrentSlideIndex(slideIndex);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	// CurrentSlide
	//---------------------------------------------------------------------------------------------
	public int getCurrentSlideIndex() {
		return this.currentSlideIndex;
	}
	
	public void setCurrentSlideIndex(int slideIndex) {
		// The field is set before the callback, so anything it triggers reads the new index.
		this.currentSlideIndex = slideIndex;
		this.onCurrentSlideIndexChanged(slideIndex);
	}
	
	//---------------------------------------------------------------------------------------------
	// Inventories
	//---------------------------------------------------------------------------------------------
	public List<GameInventory> getInventories() {
		return this.gameContent.inventories;
	}

    public boolean isInventoryEnabled(GameInventory inventory) {
        List<String> items = DataProvider.with(this.context).game(this.game.gameID).getInventories();
        // An item counts as enabled when its itemID is in the stored list of collected items.
        return items.contains(inventory.itemID);
    }
	
	/**
	 * Only one trigger source is checked, in this order: slide ID, then QR code, then location. A
	 * QR code matches an item whatever its trigger type. enabled is true when any matching
	 * addInventory call added an item.
	 */
	public void checkInventory(String slideID, String qrCode, Location location) {
		boolean enabled = false;
		if (!Strings.isNullOrEmpty(slideID)) {
			for (GameInventory inventory : this.getInventories()) {
				if (GameInventory.TRIGGER_ON_SLIDE.equals(inventory.itemTrigger)) {
					if (slideID.equals(inventory.slideID)) {
						enabled |= DataProvider.with(this.context).game(this.game.gameID).addInventory(inventory.itemID);
					}
				}
			}
		} else if (!Strings.isNullOrEmpty(qrCode)) {
			for (GameInventory inventory : this.getInventories()) {
				// Scanner calls pass an item ID from the scanned code in this slot, so an item's
				// qrCode must hold that value to match.
				if (qrCode.equals(inventory.qrCode)) {
					enabled |= DataProvider.with(this.context).game(this.game.gameID).addInventory(inventory.itemID);
				}
			}
		} else if (location != null) {
			for (GameInventory inventory : this.getInventories()) {
				if (GameInventory.TRIGGER_ON_GPS.equals(inventory.itemTrigger)) {
					// Only GPS-triggered items are tested, each against its own location.
					if (LocationService.LocationStrategy.isNearToTarget(location, inventory.getLocation())) {
						enabled |= DataProvider.with(this.context).game(this.game.gameID).addInventory(inventory.itemID);
					}
				}
			}
		}

		if (enabled) {
			// Sends a single new-inventory broadcast however many items were added.
			IntentManager.newInventory(this.context);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	// Timer
	//---------------------------------------------------------------------------------------------
	private Timer timer;
	
	private void startGameWatch() {
		// The null check keeps a second timer from starting. The timer runs only between the
		// recorded start and the finish of the game.
		if (this.timer == null && this.getStartTime() > 0 && this.getFinishTime() == 0) {
			this.timer = new Timer("GameWatcher");
			// The task fires immediately and then every 1000 ms on the Timer's own thread, not the
			// main thread.
			this.timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					IntentManager.timer(GamePlayAdapter.this.context);
				}
			}, 0, 1000);
		}
	}
	
	private void stopGameWatch() {
		if (this.timer != null) {
			// The field is cleared so that startGameWatch can create a new timer later; with no
			// timer this method does nothing.
			this.timer.cancel();
			this.timer.purge();
			this.timer = null;
		}
	}

    //---------------------------------------------------------------------------------------------
    // Rate Game
    //---------------------------------------------------------------------------------------------

    public void rateGame(String url) {
        // URLs that SchemeProxy does not recognise as a rating are ignored; matching ones are sent
        // off the main thread.
        if (SchemeProxy.isRateGame(url)) {
            new RateGameTask().execute(url);
        }
    }

    /**
     * Inner, non-static class, so it reads the adapter's context and game.
     */
    public class RateGameTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String url = params[0];

            // A rating parameter that is not a number throws NumberFormatException on the
            // background thread.
            int rating = Integer.parseInt(SchemeProxy.getParamRating(url));
            String comment = SchemeProxy.getParamComment(url);
            String language = SchemeProxy.getParamLanguage(url);

            // user
            String userID = TelmerelUser.getCurrentUser() == null ? null : TelmerelUser.getCurrentUser().getObjectId();
            BackendProxy.rateGame(GamePlayAdapter.this.context, userID, game.gameID, rating, comment, language);
            return null;
        }
    }
	
	//---------------------------------------------------------------------------------------------
	// private Events
	//---------------------------------------------------------------------------------------------
	private void onLastVisitedSlideIndexChanged(int slideIndex) {
		DataProvider.Request.GamePlay data = DataProvider.with(this.context).game(this.game.gameID);
		
		// lastSlide
		data.setLastVisitedSlideID(this.getSlide(slideIndex).slideID);
		
		// The backend is told about the start only for non-downloadable games, and only before the
		// start time is set below; moving this after the start-time block would mean it never
		// runs.
		if (!this.game.downloadable && this.getStartTime() == 0) {
			BackendProxy.gameStarted(this.context, this.game.gameID);
		}

		// starttime
		if (this.getStartTime() == 0) {
			// The start time is written once, on the first step of progress, and the game watch
			// starts with it.
			data.setStartTime(Calendar.getInstance().getTimeInMillis());
			this.startGameWatch();
		}
		
		// update navigation to next target
		this.setupNextTarget(slideIndex);
		
		if (this.hasCheat()) { // next slide also turn off cheat
			this.toggleCheat();
		}

		// Collects the items triggered by reaching this slide.
		this.checkInventory(this.getSlide(slideIndex).slideID, null, null);
	}
	
	private void onCurrentSlideIndexChanged(int slideIndex) {
		// The index must name an existing slide; past the end, slide is null and the next line
		// throws.
		GameSlide slide = this.getSlide(slideIndex);
		
		// save visited slide
		if (!this.isVisitedSlide(slide.slideID)) {
			// Each slide ID is added to the visited list only once.
			DataProvider.with(this.context).game(this.game.gameID).setSlideVisited(slide.slideID);
		}
		
		// play mp3
		if (!Strings.isNullOrEmpty(slide.playSoundUrl)) {
			// Every slide change either starts that slide's sound or stops the one playing, so no
			// sound carries over from the previous slide; the video below follows the same rule.
			IntentManager.playSound(this.context, slide.playSoundUrl);
		} else {
			IntentManager.stopSound(this.context);
		}
		
		// play video
		if (!Strings.isNullOrEmpty(slide.playVideoUrl)) {
			IntentManager.playVideo(this.context, slide.playVideoUrl);
		} else {
			IntentManager.stopVideo(this.context);
		}
		
		// Sent after the visited flag and the media changes, so listeners see the final state.
		IntentManager.currentSlideChanged(this.context);
	}
	
	//---------------------------------------------------------------------------------------------
	// Navigation next Slide
	//---------------------------------------------------------------------------------------------
	private void setupNextTarget(int slideIndex) {
		// The previous request is cancelled so only one target is tracked at a time.
		LocationService.with(this.context).cancel();
		
		GameSlide gameSlide = this.getSlide(slideIndex + 1);
		if (gameSlide != null) {
			// The request is tagged with the next slide's ID, which handleProximityHit compares
			// with the request ID of a hit.
			LocationService.with(this.context).provider(LocationService.PROVIDER_MIXED).requestContinuousUpdate(LOCATION_UPDATE_INTERVAL, 0, gameSlide.slideID, gameSlide.getLocation());
		} else {
			// After the last slide, updates continue without a target, so location changes still
			// reach checkInventory.
			LocationService.with(this.context).provider(LocationService.PROVIDER_MIXED).requestContinuousUpdate(LOCATION_UPDATE_INTERVAL, 0, null, null);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	// Target Location
	//---------------------------------------------------------------------------------------------
	public Location getTargetLocation() {
		// The target is the slide after the last visited one; the result is null after the last
		// slide or when that slide has no location.
		int slideIndex = this.getLastVisitedSlideIndex();
		if (slideIndex + 1 < this.getSlidesCount()) {
			GameSlide targetSlide = this.getSlide(slideIndex + 1);
			if (targetSlide.getLocation() != null) {
				return targetSlide.getLocation();
			}
		}
		return null;
	}
	
	//---------------------------------------------------------------------------------------------
	// Current Location
	//---------------------------------------------------------------------------------------------
	public Location getCurrentLocation() {
		return LocationService.with(this.context).current();
	}
	
	//---------------------------------------------------------------------------------------------
	// Distance
	//---------------------------------------------------------------------------------------------
	public int getDistanceInStep(Location location) {
		// Steps are metres divided by 0.76 and truncated: 143 m gives 188. A value of -1 stays -1,
		// since -1.31 truncates toward zero.
		return (int)(this.getDistanceInMeter(location) / 0.76f);
	}
	
	public int getDistanceInMeter(Location location) {
		Location target = this.getTargetLocation();
		// The float distance is rounded to whole metres; the result is -1 when either the fix or
		// the target is missing.
		return location != null && target != null ? Math.round(location.distanceTo(target)) : -1;
	}

	public String getDistanceText() {
		return this.getDistanceText(this.getCurrentLocation());
	}

	public String getDistanceText(Location location) {
		// The step count is printed as a plain decimal, for example "188", or "-1" with no fix or
		// target.
		return String.format("%s", this.getDistanceInStep(location));
	}
	
	//---------------------------------------------------------------------------------------------
	// Receiver
	//---------------------------------------------------------------------------------------------
	private final class Receiver extends BroadcastReceiver {
		
		/**
		 * Dispatches on the intent action; other actions are ignored. LocalBroadcastManager
		 * delivers on the main thread.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.telmerel.intent.action.SCAN".equals(action)) {
				this.handleScanner(intent);
			} else if ("com.telmerel.intent.actionFINISHED_GAME".equals(action)) {
				this.handleGameFinished();
			} else if (IntentManager.ACTION_PROXIMITY_HIT.equals(action)) {
				this.handleProximityHit(intent);
			} else if (IntentManager.ACTION_LOCATION_CHANGED.equals(action)) {
				this.handleLocationChanged(intent);
			}
		}
		
		private void handleScanner(Intent intent) {
			// The scanned text is tested against each scheme in turn, and only the first match is
			// handled.
			String qrCode = intent.getStringExtra(IntentManager.EXTRA_SCAN);
			if (SchemeProxy.isGeocode(qrCode)) {
				// compare with target location
				this.handleGeocode(SchemeProxy.getGeoLocation(qrCode));
			} else if (SchemeProxy.isNextSlide(qrCode)) {
				this.handleNextSlide(SchemeProxy.getParamQrCode(qrCode));
			} else if (SchemeProxy.isGameFinished(qrCode)) {
				// A finish code with no game ID, or with this game's ID, ends the game; codes for
				// other games are ignored.
				String gameID = SchemeProxy.getParamGameID(qrCode);
				if (Strings.isNullOrEmpty(gameID) || GamePlayAdapter.this.game.gameID.equals(gameID)) {
					this.handleGameFinished();
				}
			} else if (SchemeProxy.isAddInventoryItem(qrCode)) {
				String itemID = SchemeProxy.getParamInventoryItem(qrCode);
				// The item ID goes into the QR slot of checkInventory. The add and show schemes
				// are handled the same way.
				GamePlayAdapter.this.checkInventory(null, itemID, null);
			}  else if (SchemeProxy.isShowInventoryItem(qrCode)) {
                String itemID = SchemeProxy.getParamInventoryItem(qrCode);
                GamePlayAdapter.this.checkInventory(null, itemID, null);
            }
		}
		
		private void handleGeocode(Location scannedLocation) {
			// With no location parsed from the code, the current fix is used instead.
			Location location = scannedLocation != null ? scannedLocation : GamePlayAdapter.this.getCurrentLocation();
			Location target = GamePlayAdapter.this.getTargetLocation();
			if (location != null && target != null) {
				// GPS-triggered items are checked before deciding whether to advance.
				GamePlayAdapter.this.checkInventory(null, null, location);

				// The player advances one slide when within the target's accuracy radius, and
				// never past the last slide. Example: with a target accuracy of 25, 18 m advances
				// and 30 m does not.
				if (location.distanceTo(target) <= target.getAccuracy()) {
					if (GamePlayAdapter.this.getLastVisitedSlideIndex() + 1 < GamePlayAdapter.this.getSlidesCount()) {
						GamePlayAdapter.this.setLastVisitedSlideIndex(GamePlayAdapter.this.getLastVisitedSlideIndex() + 1);
					}
				}
			}
		}
		
		private void handleProximityHit(Intent intent) {
			// A hit advances only when it names the slide right after the last visited one; hits
			// for any other slide are ignored.
			String slideID = intent.getStringExtra(LocationService.EXTRA_PROXIMITY_REQUEST_ID);
			if (!Strings.isNullOrEmpty(slideID)) {
				GameSlide slide = GamePlayAdapter.this.getSlide(GamePlayAdapter.this.getLastVisitedSlideIndex() + 1);
				if (slide != null && slideID.equals(slide.slideID)) {
					GamePlayAdapter.this.setLastVisitedSlideIndex(GamePlayAdapter.this.getLastVisitedSlideIndex() + 1);
				}
			}
		}
		
		private void handleLocationChanged(Intent intent) {
			Location location = intent.getParcelableExtra(LocationService.EXTRA_LOCATION);
			// A missing extra gives a null location, and checkInventory then does nothing because
			// all three arguments are empty.
			GamePlayAdapter.this.checkInventory(null, null, location);
		}
		
		private void handleNextSlide(String qrCode) {
			// Jumps to the first slide whose qrCode matches, forward or backward; with no match
			// nothing changes.
			for (int i = 0; i < GamePlayAdapter.this.getSlidesCount(); i++) {
				GameSlide slide = GamePlayAdapter.this.getSlide(i);
				if (qrCode.equals(slide.qrCode)) {
					GamePlayAdapter.this.setLastVisitedSlideIndex(i);
					break;
				}
			}
		}
		
		private void handleGameFinished() {
			DataProvider.Request.GamePlay data = DataProvider.with(GamePlayAdapter.this.context).game(GamePlayAdapter.this.game.gameID);
			// Only the first finish signal sets the finish time; later ones keep it, but each
			// stops the timer.
			if (data.getFinishTime() == 0) {
				data.setFinishTime(Calendar.getInstance().getTimeInMillis());
			}
			GamePlayAdapter.this.stopGameWatch();
		}
	}
	
	//---------------------------------------------------------------------------------------------
	// GamePlayViewHolder
	//---------------------------------------------------------------------------------------------
	public static class GamePlayViewHolder {
		@InjectView(R.id.game_play_webView) public WebView webView;
		@InjectView(R.id.game_play_fullscreen) public ImageView fullScreen;
		@InjectView(R.id.game_play_no_gps) public ImageView noGps;

        @InjectView(R.id.game_play_video_view) public VideoView videoView;
        @InjectView(R.id.game_play_fullscreen_video)public FrameLayout fullscreenVideo;

		@InjectView(R.id.game_play_container) public RelativeLayout container;
        @InjectView(R.id.game_play_center_left) public View webViewRect;
		@InjectView(R.id.game_play_fullscreenButton) public ImageView fullScreenButton;
		
		@InjectView(R.id.game_play_closeButton) public TextView closeButton;
		
		@InjectView(R.id.game_play_new_inventory) public TextView newInventory;
		
		@InjectView(R.id.game_play_titleField) public TextView title;
		@InjectView(R.id.game_play_locationField) public TextView location;
        @InjectView(R.id.game_play_locationLabel) public TextView locationLabel;

		@InjectView(R.id.game_play_currentSlideField) public TextView slideCurrent;
		@InjectView(R.id.game_play_totalSlidesField) public TextView slidesTotal;
		@InjectView(R.id.game_play_timeField) public TextView time;
		
		@InjectView(R.id.game_play_slidesButton) public View slidesButton;
		@InjectView(R.id.game_play_qrcodeButton) public ImageView qrcodeButton;
		@InjectView(R.id.game_play_inventoryButton) public ImageView inventoryButton;
		@InjectView(R.id.game_play_notesButton) public ImageView notesButton;
        @InjectView(R.id.game_play_selfieButton) public ImageView selfieButton;
		
		@InjectView(R.id.game_play_right_corner_cheat) public FrameLayout rightCornerCheat;
        @InjectView(R.id.game_play_right_corner_compass) public RelativeLayout rightCornerCompass;
        @InjectView(R.id.game_play_cheatButton) public TextView cheatButton;

        @InjectView(R.id.game_play_compass) public CompassView compass;
        @InjectView(R.id.game_play_distance) public TextView distance;
		
		public GamePlayViewHolder(View root) {
			// Fills the annotated fields from root through the view injector, which fails if any
			// of the views is missing.
			ButterKnife.inject(this, root);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	// static Methods
	//---------------------------------------------------------------------------------------------
	private static GamePlayAdapter instance;
	/**
	 * The update interval passed to LocationService.requestContinuousUpdate in setupNextTarget.
	 */
	public static final long LOCATION_UPDATE_INTERVAL = 5000;
	
	public static GamePlayAdapter load(Context context, Game game) throws Exception {
		// destroy only drops the reference and does not call stop, so the old instance's receiver,
		// location request and timer keep running unless stop was called first. If the constructor
		// throws, instance stays null.
		destroy();
		
		instance = new GamePlayAdapter(context, game);
		return instance;
	}
	
	public static void destroy() {
		if (instance != null) {
			instance = null;
		}
	}
	
	public static GamePlayAdapter get() {
		// Null before the first successful load or after destroy.
		return instance;
	}
	
}
