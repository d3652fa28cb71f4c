package com.telmerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StoreService;
import com.telmerel.app.activities.AuthenticatorActivity;
import com.telmerel.app.auth.TelmerelUser;
import com.telmerel.app.managers.NetworkManager;
import com.telmerel.app.services.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The device the tests and the start run the app on: the backend stand-in on the port of the
 * app's backend setting, a network, a last known location and the billing stand-in.
 */
public final class TestDevice {

	/** Zurich main station, beside the stand-in's nearby games. */
	public static final double LATITUDE = 47.3779;
	public static final double LONGITUDE = 8.5403;

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static BackendServer startBackend() throws Exception {
		int port = Uri.parse(context().getString(R.string.backend_url)).getPort();
		return BackendServer.start(port, new File("stubs/backend"));
	}

	public static void network(int type) {
		ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	public static Location location(String provider, double latitude, double longitude, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	public static void lastKnownLocation(double latitude, double longitude) {
		LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, latitude, longitude, 10));
	}

	public static void billing(StoreService store) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", StoreService.class.getName()), store);
	}

	/**
	 * A new process with Wi-Fi, a location here, the unpaid store and 100 MB free for downloads.
	 * Frames run only as the clock moves, since the login screen lays itself out again after
	 * every layout pass.
	 */
	public static void setUp() throws ReflectiveOperationException {
		newProcess();
		ShadowChoreographer.setPaused(true);
		network(ConnectivityManager.TYPE_WIFI);
		lastKnownLocation(LATITUDE, LONGITUDE);
		billing(new StoreService());
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 25600, 25600, 25600);
	}

	/**
	 * Runs the main looper frame by frame, with background tasks, for the given clock time in 20 ms
	 * steps, each followed by 20 ms of real time (so a slow step cannot cut the frames short).
	 */
	public static void idle(long millis) throws InterruptedException {
		long end = SystemClock.uptimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		} while (SystemClock.uptimeMillis() < end);
	}

	/**
	 * Does the host's part for a location fix: LocationManager hands it to the app's requests for
	 * its provider, and each LocationIntentService that starts handles its intent.
	 */
	public static void fix(Location location) {
		LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildIntentService(LocationService.LocationIntentService.class, intent).create().handleIntent();
		}
	}

	/** Logs in on the login screen's call path; the activities it starts are dropped. */
	public static void signIn(String email, String password) throws InterruptedException {
		Robolectric.buildActivity(AuthenticatorActivity.class).setup().get().parseLogin(email, password);
		idle(1500);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/**
	 * A new process: the signed-in user (the app has no sign-out), the last fix, the location
	 * timer, the local receivers and the mobile-data answer outlive a test in statics.
	 */
	private static void newProcess() throws ReflectiveOperationException {
		clear(TelmerelUser.class, "instance", null);
		clear(LocationService.LocationIntentService.class, "currentBest", null);
		clear(LocationService.class, "handler", null);
		clear(LocalBroadcastManager.class, "mInstance", null);
		clear(NetworkManager.class, "networkEnabled", false);
	}

	private static void clear(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper as idle does until the condition holds, for ten seconds at most. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle(20);
		}
	}

	/** The texts and hints of the shown text views under the root, in layout order. */
	public static List<String> texts(View root) {
		List<String> result = new ArrayList<>();
		collect(root, result);
		return result;
	}

	private static void collect(View view, List<String> result) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			result.add(text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), result);
			}
		}
	}
}
