/*
 * Wraps Android's LocationManager in a fluent Request builder whose location updates arrive as
 * PendingIntents at the nested LocationIntentService. That service filters each fix, stores the
 * accepted one as the shared current best and checks it against an optional proximity target. It
 * then rebroadcasts the result locally and as a package-scoped global broadcast. A static
 * main-looper Handler, created by with(), holds an optional delayed timeout message. When the
 * timeout fires, a stop intent makes the service cancel all updates and broadcast the best known
 * location. Settings reports provider state and can show a dialog, and choosing Ignore silences
 * later dialogs through a static flag.
 */
package com.telmerel.app.services;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class LocationService
{
    /**
     * Broadcast in place of ACTION_LOCATION_CHANGED when a fix falls within range of the proximity
     * target; it carries only the request id, not the location.
     */
    public static final  String ACTION_PROXIMITY_HIT  = LocationService.class.getName() + ".PROXIMITY_HIT";
    /**
     * Added to the network interval in mixed continuous mode, so network fixes arrive 7 s less
     * often than GPS fixes; for frequencyMS 10000, GPS uses 10000 ms and network uses 17000 ms.
     */
    private static final long   MIXED_DELTA_TIME      = TimeUnit.SECONDS.toMillis(7);
    public static final  String ACTION_LOCATION_CHANGED = LocationService.class
            .getName() + ".LOCATION_CHANGED";
    /**
     * Key under which the id of the last proximity hit is saved, in the SharedPreferences file
     * named after this class.
     */
    private static final String PREF_LAST_HIT            = "PREF_LAST_HIT";
    /**
     * The codes below come from string hash codes. They serve as Message.what and as PendingIntent
     * request codes, so simple, mixed and stop requests each get their own PendingIntent.
     */
    private static final int    HANDLE_REQUEST_CANCEL    = "HANDLE_REQUEST_CANCEL".hashCode();
    public static final  int    CODE_SIMPLE_LOCATION_REQUEST = "CODE_SIMPLE_LOCATION_REQUEST"
                                                               .hashCode();
    public static final  int    CODE_MIXED_LOCATION_REQUEST  = "CODE_MIXED_LOCATION_REQUEST"
                                                               .hashCode();
    public static final  int    CODE_STOP_REQUEST            = "CODE_STOP_REQUEST".hashCode();
    public static final  String EXTRA_LOCATION               = "EXTRA_LOCATION";
    public static final  String EXTRA_PROXIMITY_LOCATION     = "EXTRA_PROXIMITY_TARGET_LOCATION";
    public static final  String EXTRA_PROXIMITY_REQUEST_ID   = "EXTRA_PROXIMITY_REQUEST_ID";
    private static final String EXTRA_REQUEST_CODE           = "EXTRA_REQUEST_CODE";
    public static final  String EXTRA_SINGLE_REQUEST         = "EXTRA_SINGLE_REQUEST";
    /**
     * PROVIDER_MIXED is a compile-time constant, so using it here before its declaration still
     * reads "mixed" rather than null.
     */
    private static final Set<String> VALID_PROVIDERS = ImmutableSet.<String>builder()
                                                                   .add(LocationManager
                                                                                .GPS_PROVIDER)
                                                                   .add(LocationManager
                                                                                .NETWORK_PROVIDER)
                                                                   .add(LocationService.PROVIDER_MIXED)
                                                                   .build();
    /**
     * Created once by the first with() call and bound to that context's main looper; its
     * CancelCallback keeps that first context for every later timeout.
     */
    private static       Handler             handler                 = null;
    public static final String PROVIDER_MIXED = "mixed";

    public static Settings settings(Context context)
    {
        return new Settings(context);
    }

    /**
     * Request's constructor is private, so this is the only way to get a Request, which guarantees
     * the handler exists before cancel() or cancelRequest() uses it.
     */
    public static Request with(Context context)
    {
        if (handler == null) {
            handler = new Handler(context.getMainLooper(), new CancelCallback(context));
        }

        return new Request(context);
    }

    public static class Request
    {
        /**
         * Timeout in milliseconds for the next request; 0 means no timeout is scheduled.
         */
        private long delay = 0;
        private final Context         context;
        private final LocationManager manager;
        private       String          provider;

        private Request(Context context)
        {
            this.context = context;
            manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        }

        /**
         * Accepts only gps, network or mixed; anything else, including null, returns null, so a
         * chained call on the result would throw a NullPointerException.
         */
        public Request provider(String provider)
        {
            if (!VALID_PROVIDERS.contains(provider)) {
                return null;
            }
            this.provider = provider;
            return this;
        }

        /**
         * PendingIntent matching ignores extras, so rebuilding with the same request codes and
         * null extras finds the registered intents and stops all simple and mixed updates whatever
         * provider was used; it also drops any pending timeout.
         */
        public Request cancel()
        {
            manager.removeUpdates(getLocationIntent(CODE_SIMPLE_LOCATION_REQUEST, false, null, null));
            manager.removeUpdates(getLocationIntent(CODE_MIXED_LOCATION_REQUEST, false, null, null));
            handler.removeMessages(HANDLE_REQUEST_CANCEL);
            return this;
        }

        /**
         * Only stores the delay, which takes effect at the next requestSingleUpdate or
         * requestContinuousUpdate call and stays set for later calls on this Request.
         */
        public Request cancelAfter(long ms)
        {
            delay = ms;
            return this;
        }

        /**
         * Returns the most recent fix by timestamp among the service's last accepted fix and the
         * last known GPS, network and passive fixes, or null if all four are null.
         */
        public Location current()
        {
            Location lastKnown = LocationIntentService.currentBest;
            lastKnown = newerLocation(lastKnown, manager.getLastKnownLocation(LocationManager
                                                                                        .GPS_PROVIDER));
            lastKnown = newerLocation(lastKnown, manager.getLastKnownLocation(LocationManager
                                                                                        .NETWORK_PROVIDER));
            lastKnown = newerLocation(lastKnown, manager.getLastKnownLocation(LocationManager
                                                                                        .PASSIVE_PROVIDER));

            return lastKnown;
        }

        /**
         * Null-tolerant choice of the later fix; on equal times the current pick is kept, e.g.
         * both at 1000 ms keeps currentPick.
         */
        private Location newerLocation(Location currentPick, Location newLoc)
        {
            if (currentPick != null) {
                return newLoc != null && newLoc.getTime() > currentPick.getTime() ? newLoc : currentPick;
            } else {
                return newLoc != null ? newLoc : currentPick;
            }
        }

        /**
         * Returns false and registers nothing when no provider was set. In mixed mode GPS and
         * network share one PendingIntent, and the service cancels both after the first accepted
         * fix.
         */
        public boolean requestSingleUpdate()
        {
            boolean requestPlaced = true;
            if (Strings.isNullOrEmpty(provider)) {
                requestPlaced = false;
            } else {
                if (PROVIDER_MIXED.equals(provider)) {
                    manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, getLocationIntent
                            (CODE_MIXED_LOCATION_REQUEST, true, null, null));
                    manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, getLocationIntent
                            (CODE_MIXED_LOCATION_REQUEST, true, null, null));
                } else {
                    manager.requestSingleUpdate(provider, getLocationIntent
                            (CODE_SIMPLE_LOCATION_REQUEST, true, null, null));
                }
                // Scheduled after registration so a request that never yields an accepted fix
                // still ends in a stop broadcast after the delay.
                cancelRequest();
            }
            return requestPlaced;
        }

        /**
         * The proximity id and target reach the service only in mixed mode; the simple branch
         * passes nulls, so simple requests never produce proximity hits.
         */
        public boolean requestContinuousUpdate(long frequencyMS, long distanceMeter, String
                proximityId, Location proximityTarget)
        {
            boolean requestPlaced = true;
            if (Strings.isNullOrEmpty(provider)) {
                requestPlaced = false;
            } else {
                if (PROVIDER_MIXED.equals(provider)) {
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, frequencyMS,
                                                   distanceMeter, getLocationIntent
                                                           (CODE_MIXED_LOCATION_REQUEST, false, proximityId, proximityTarget));
                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, frequencyMS
                            + MIXED_DELTA_TIME, distanceMeter, getLocationIntent
                            (CODE_MIXED_LOCATION_REQUEST, false, proximityId, proximityTarget));
                } else {
                    manager.requestLocationUpdates(provider, frequencyMS, distanceMeter,
                                                   getLocationIntent(CODE_SIMPLE_LOCATION_REQUEST,
                                           false, null, null));
                }
                cancelRequest();
            }
            return requestPlaced;
        }

        /**
         * FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
         * replaces its extras, so a newer request of the same kind overwrites the earlier one's
         * single flag and proximity data.
         */
        private PendingIntent getLocationIntent(int requestCode, boolean singleRequest, String
                proximityId, Location target)
        {
            Intent intent = new Intent(context, LocationIntentService.class);
            intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
            intent.putExtra(EXTRA_SINGLE_REQUEST, singleRequest);
            if (proximityId != null) {
                intent.putExtra(EXTRA_PROXIMITY_REQUEST_ID, proximityId);
            }

            if (target != null) {
                intent.putExtra(EXTRA_PROXIMITY_LOCATION, target);
            }

            return PendingIntent
                    .getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * Each call with a non-zero delay queues another timeout message; the queued messages are
         * removed by cancel() or when the service accepts a fix.
         */
        private void cancelRequest()
        {
            if (delay != 0) {
                Message msg = Message.obtain(handler, HANDLE_REQUEST_CANCEL);
                handler.sendMessageDelayed(msg, delay);
            }
        }
    }

    /**
     * Turns the timeout message into a stop PendingIntent sent to LocationIntentService, so
     * cancellation and the final broadcast run in the service; messages with any other what value
     * return false.
     */
    private static class CancelCallback implements Handler.Callback
    {
        private final Context context;

        public CancelCallback(Context
                                      context)
        {
            this.context = context;
        }

        @Override
        public boolean handleMessage(Message message)
        {
            boolean handled = false;
            if (message.what == HANDLE_REQUEST_CANCEL) {
                handled = true;
                try {
                    Intent stopIntent = new Intent(context, LocationIntentService.class);
                    stopIntent.putExtra(EXTRA_REQUEST_CODE, CODE_STOP_REQUEST);
                    PendingIntent stopPi = PendingIntent
                            .getService(context, CODE_STOP_REQUEST, stopIntent, PendingIntent
                                    .FLAG_UPDATE_CURRENT);
                    // send() can throw PendingIntent.CanceledException; this and any other
                    // exception is only printed, in which case no stop broadcast happens.
                    stopPi.send();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return handled;
        }
    }

    public static class Settings
    {
        /**
         * Static, so one Ignore choice suppresses dialogs for every Settings instance and all
         * three checks; the shown code never resets it.
         */
        private static boolean ignoreAlert = false;
        private final  Context context;

        private Settings(Context context)
        {
            this.context = context;
        }

        /**
         * True when GPS or network is enabled; the dialog appears only when both are off,
         * showAlert is true and Ignore has not been chosen.
         */
        public boolean isLocationServicesEnabled(boolean showAlert)
        {
            LocationManager lm = (LocationManager) context.getSystemService(Context
                                                                                    .LOCATION_SERVICE);
            boolean isLocationAvailable;
            isLocationAvailable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!isLocationAvailable && !ignoreAlert && showAlert) {
                DialogClickListener listener = new DialogClickListener(context);
                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                        .setTitle("Location services disabled")
                        .setMessage("This application needs access to your location. " +
                                    "Please turn on location access.")
                        .setNegativeButton("Ignore", listener)
                        .setPositiveButton("Settings", listener);
                dialog.show();
            }

            return isLocationAvailable;
        }

        /**
         * Same pattern as isLocationServicesEnabled, but checks GPS alone.
         */
        public boolean isGpsProviderEnabled(boolean showAlert)
        {
            LocationManager lm = (LocationManager) context.getSystemService(Context
                                                                                    .LOCATION_SERVICE);
            boolean isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!isGpsEnabled && !ignoreAlert && showAlert) {
                DialogClickListener listener = new DialogClickListener(context);
                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                        .setTitle("GPS provider disabled")
                        .setMessage("This application needs access to your location. " +
                                    "Please turn on GPS location access.")
                        .setNegativeButton("Ignore", listener)
                        .setPositiveButton("Settings", listener);
                dialog.show();
            }
            return isGpsEnabled;
        }

        /**
         * Checks the network provider alone; its dialog is worded as an accuracy tip rather than a
         * requirement.
         */
        public boolean isNetworkProviderEnabled(boolean showAlert)
        {
            LocationManager lm = (LocationManager) context.getSystemService(Context
                                                                                    .LOCATION_SERVICE);
            boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!isNetworkEnabled && !ignoreAlert && showAlert) {
                DialogClickListener listener = new DialogClickListener(context);
                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                        .setTitle("Location acccuracy tips")
                        .setMessage("You can improve the accuracy of your location " +
                                    "by turning on Network location.")
                        .setNegativeButton("Ignore", listener)
                        .setPositiveButton("Settings", listener);
                
                dialog.show();
            }
            return isNetworkEnabled;
        }

        /**
         * Ignore sets the shared ignoreAlert flag and Settings opens the system location-source
         * screen; closing the dialog any other way changes nothing.
         */
        private static class DialogClickListener implements DialogInterface.OnClickListener
        {
            private final Context context;

            public DialogClickListener(Context context) {this.context = context;}

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (DialogInterface.BUTTON_NEGATIVE == which) {
                    ignoreAlert = true;
                } else if (DialogInterface.BUTTON_POSITIVE == which)  {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Handles intents one at a time on the IntentService worker thread; location intents and
     * control intents share the single onHandleIntent entry point.
     */
    public static class LocationIntentService extends IntentService
    {
        /**
         * Last accepted fix, from simple or mixed requests; it is the baseline for mixed filtering
         * and one of the candidates in Request.current().
         */
        private static Location currentBest = null;

        public LocationIntentService()
        {
            super(LocationIntentService.class.getName());
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
            // Fixes delivered by LocationManager carry KEY_LOCATION_CHANGED; every other intent is
            // treated as a control request.
            if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
                Location newLocation = handleLocationRequest(intent);
                if (newLocation != null) {
                    // An accepted fix removes any pending timeout, so no stop broadcast follows
                    // it; the handler is null only if with() has not yet run in this process.
                    if (handler != null) {
                        handler.removeMessages(HANDLE_REQUEST_CANCEL);
                    }
                    currentBest = newLocation;
                    Intent broadcaster;
                    // Both extras are present only for mixed continuous requests made with a
                    // non-null id and target.
                    if (intent.hasExtra(EXTRA_PROXIMITY_REQUEST_ID) && intent
                            .hasExtra(EXTRA_PROXIMITY_LOCATION)) {
                        Location proximity = intent.getParcelableExtra(EXTRA_PROXIMITY_LOCATION);
                        // A hit saves the id, broadcasts ACTION_PROXIMITY_HIT and cancels all
                        // updates, which ends tracking; a miss falls back to an ordinary location
                        // broadcast.
                        if (LocationStrategy.isNearToTarget(newLocation, proximity)) {
                            String hitId = intent.getStringExtra(EXTRA_PROXIMITY_REQUEST_ID);
                            SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences(LocationService.class.getName(), Context.MODE_PRIVATE);
                            sharedPreferences.edit().putString(PREF_LAST_HIT, hitId).apply();
                            broadcaster = new Intent(ACTION_PROXIMITY_HIT);
                            broadcaster.putExtra(EXTRA_PROXIMITY_REQUEST_ID, hitId);

                            LocationService.with(getBaseContext()).cancel();
                        } else {
                            broadcaster = new Intent(ACTION_LOCATION_CHANGED);
                            broadcaster.putExtra(EXTRA_LOCATION, newLocation);
                        }
                    } else {
                        broadcaster = new Intent(ACTION_LOCATION_CHANGED);
                        broadcaster.putExtra(EXTRA_LOCATION, newLocation);
                    }

                    // The same intent goes out twice: first locally, then globally after
                    // setPackage limits delivery to this app's own package.
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(broadcaster);
                    broadcaster.setPackage(getBaseContext().getPackageName());
                    getBaseContext().sendBroadcast(broadcaster);
                }

            } else {
                // A missing code reads as 0, and any code other than the stop code is ignored.
                int code = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
                if (code == CODE_STOP_REQUEST) {
                    // On timeout, updates are cancelled and the best known fix is broadcast; with
                    // none, an empty passive Location is sent, so listeners always receive an
                    // answer.
                    Request request = LocationService.with(getBaseContext());
                    request.cancel();
                    Location currentLocation = request.current();
                    if (currentLocation == null) {
                        currentLocation = new Location(LocationManager.PASSIVE_PROVIDER);
                    }

                    Intent broadcaster = new Intent(ACTION_LOCATION_CHANGED);
                    broadcaster.putExtra(EXTRA_LOCATION, currentLocation);
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(broadcaster);
                    broadcaster.setPackage(getBaseContext().getPackageName());
                    getBaseContext().sendBroadcast(broadcaster);
                }
            }
        }

        /**
         * A missing single-request extra defaults to true, and the request code decides whether
         * the fix is filtered.
         */
        private Location handleLocationRequest(Intent intent)
        {
            int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
            boolean singleUpdate = intent.getBooleanExtra(EXTRA_SINGLE_REQUEST, true);
            Location newLocation = intent.getParcelableExtra(LocationManager
                                                                     .KEY_LOCATION_CHANGED);
            if (requestCode == CODE_SIMPLE_LOCATION_REQUEST) {
                // Simple requests pass the received location through unchanged
            } else if (requestCode == CODE_MIXED_LOCATION_REQUEST) {
                newLocation = handleMixedRequest(newLocation);
                // Cancels after the first accepted mixed fix. A rejected one leaves the other
                // provider and the timeout running, so the caller still gets an answer.
                if(singleUpdate && newLocation != null) {
                    LocationService.with(getBaseContext()).cancel();
                }
            } else {
                // Intents with an unknown or missing request code yield null, so nothing is stored
                // or broadcast.
                newLocation = null;
            }

            return newLocation;
        }

        /**
         * Returns the fix only when it beats currentBest, otherwise null; because simple fixes
         * also update currentBest, they set the baseline for later mixed fixes.
         */
        private Location handleMixedRequest(Location newLocation)
        {
            return !LocationStrategy.isBetterLocation(newLocation, currentBest) ? null : newLocation;
        }
    }

    public static class LocationStrategy
    {
        /**
         * 120000 ms, the window within which fixes are compared by accuracy instead of by age
         * alone.
         */
        private static final int TWO_MINUTES = 1000 * 60 * 2;

        /**
         * Only GPS fixes can count as near. The fix's accuracy must be at most 1.5 times the
         * target's, and its distance at most the target accuracy plus twice the fix accuracy.
         * Example: target accuracy 10, fix accuracy 12 (≤ 15) is near when within 10 + 24 = 34 m.
         * A target with accuracy 0 accepts only fixes with accuracy 0.
         */
        public static boolean isNearToTarget(Location currentLocation, Location target)
        {
            boolean isNear = false;
            boolean isUsingGPS = LocationManager.GPS_PROVIDER.equals(currentLocation.getProvider());
            boolean isNearBetweenAccuracy = currentLocation.getAccuracy() <= 1.5 * target
                    .getAccuracy();
            if (isUsingGPS && isNearBetweenAccuracy) {
                float distance = currentLocation.distanceTo(target);
                boolean isNearBetweenDistance = distance <= target.getAccuracy() + 2f *
                                                                                   currentLocation.getAccuracy();
                isNear = isNearBetweenDistance;
            }

            return isNear;
        }

        /**
         * Fixes more than two minutes newer always win and those more than two minutes older
         * always lose. Within the window, a more accurate fix wins even if older. A newer fix wins
         * if it is no less accurate, or if it is from the same provider and at most 200 m less
         * accurate. Example: a newer fix with accuracy 150 against a best fix with 20 has delta
         * 130, so it wins only from the same provider.
         */
        private static boolean isBetterLocation(Location location, Location currentBestLocation)
        {
            boolean betterLocation = false;
            if (currentBestLocation == null) {
                // A new location is always better than no location
                betterLocation = true;
            } else {
                // Check whether the new location fix is newer or older
                long timeDelta = location.getTime() - currentBestLocation.getTime();
                boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
                boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
                boolean isNewer = timeDelta > 0;

                if (isSignificantlyNewer) {
                    betterLocation = true;

                } else if (isSignificantlyOlder) {
                    betterLocation = false;
                } else {
                    // Check whether the new location fix is more or less accurate
                    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                            .getAccuracy());
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                    boolean isFromSameProvider = isSameProvider(location.getProvider(),
                                                                currentBestLocation.getProvider());
                    if (isMoreAccurate) {
                        betterLocation = true;
                    } else if (isNewer && !isLessAccurate) {
                        betterLocation = true;
                    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                        betterLocation = true;
                    }
                }
            }

            return betterLocation;
        }

        /**
         * Null-safe comparison in which two null providers count as the same provider.
         */
        private static boolean isSameProvider(String provider1, String provider2)
        {
            return provider1 == null ? provider2 == null : provider1.equals(provider2);
        }

    }
}
