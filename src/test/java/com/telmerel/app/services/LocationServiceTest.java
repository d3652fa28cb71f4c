/*
 * Tests LocationService. Its builder registers PendingIntents with LocationManager.
 * LocationIntentService receives each new location through such an intent, compares it with the
 * best one so far, and broadcasts ACTION_LOCATION_CHANGED or ACTION_PROXIMITY_HIT. A request with
 * cancelAfter starts the service again when its time is up, and the service then answers with the
 * best or last known location. The helper deliver() takes the first registered intent for the
 * location's provider, attaches the location and calls onHandleIntent directly. The helper
 * handle() returns the broadcast this produced, if any.
 */
package com.telmerel.app.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.telmerel.app.services.LocationService.LocationStrategy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	private static final String GPS = LocationManager.GPS_PROVIDER;
	private static final String NET = LocationManager.NETWORK_PROVIDER;
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Built anew in setUp for each test. The tests call onHandleIntent on it themselves rather
	 * than through a started service.
	 */
	private LocationService.LocationIntentService service;

	@Before
	public void setUp() throws Exception {
		// the process-wide statics of an earlier test's app
		for (Field f : new Field[] {LocationService.class.getDeclaredField("handler"),
				LocationService.LocationIntentService.class.getDeclaredField("currentBest")}) {
			f.setAccessible(true);
			// Clearing both statics stops a best location or handler left by an earlier test from
			// deciding what this test's deliveries accept.
			f.set(null, null);
		}
		service = Robolectric.buildIntentService(LocationService.LocationIntentService.class).create().get();
	}

	/** A fix the given metres north of Zurich main station. */
	private static Location at(String provider, double metresNorth, float accuracy, long time) {
		Location l = new Location(provider);
		// About 111180 metres make one degree of latitude, so for example 35 m north adds about
		// 0.000315 degrees.
		l.setLatitude(47.3779 + metresNorth / 111180);
		l.setLongitude(8.5403);
		l.setAccuracy(accuracy);
		l.setTime(time);
		return l;
	}

	/** Runs the service on the intent LocationManager delivers; the broadcast it sent, or null. */
	private Intent deliver(Location fix) {
		PendingIntent pi = shadowOf(manager).getLocationUpdatePendingIntents(fix.getProvider()).get(0);
		// The copy of the saved intent with KEY_LOCATION_CHANGED added is what LocationManager
		// itself would send.
		return handle(new Intent(shadowOf(pi).getSavedIntent()).putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
	}

	private Intent handle(Intent intent) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		int before = sent.size();
		service.onHandleIntent(intent);
		sent = shadowOf(app).getBroadcastIntents();
		// A broadcast counts only if the list grew during this call, so older broadcasts are never
		// returned.
		return sent.size() > before ? sent.get(sent.size() - 1) : null;
	}

	@Test
	public void nearToTarget() {
		Location target = at(GPS, 0, 20, 0);
		// A GPS reading of accuracy 10 counts at 35 m but not at 45 m from a target of accuracy
		// 20. Accuracy 31 at the target fails, and so does a network reading. Against a target of
		// accuracy 0, only an exact reading of accuracy 0 passes.
		assertTrue(LocationStrategy.isNearToTarget(at(GPS, 35, 10, 0), target));
		assertFalse(LocationStrategy.isNearToTarget(at(GPS, 45, 10, 0), target));
		assertFalse(LocationStrategy.isNearToTarget(at(GPS, 0, 31, 0), target));
		assertFalse(LocationStrategy.isNearToTarget(at(NET, 0, 10, 0), target));
		assertTrue(LocationStrategy.isNearToTarget(at(GPS, 0, 0, 0), at(GPS, 0, 0, 0)));
		assertFalse(LocationStrategy.isNearToTarget(at(GPS, 0, 1, 0), at(GPS, 0, 0, 0)));
	}

	@Test
	public void mixedRequestPassesOnlyBetterFixes() {
		LocationService.with(app).provider(LocationService.PROVIDER_MIXED).requestContinuousUpdate(1000, 0, null, null);
		// t is large enough that t + 1000 - 120_001 stays positive.
		long t = 10_000_000L;
		// The first reading has nothing to compete with, so it is always passed on.
		Intent first = deliver(at(GPS, 0, 50, t));
		assertEquals(LocationService.ACTION_LOCATION_CHANGED, first.getAction());
		assertEquals(t, ((Location) first.getParcelableExtra(LocationService.EXTRA_LOCATION)).getTime());
		assertNull(deliver(at(GPS, 0, 60, t - 1000)));            // older, less accurate
		assertNotNull(deliver(at(NET, 0, 40, t - 1000)));         // more accurate wins though older
		assertNull(deliver(at(GPS, 0, 100, t)));                  // newer, less accurate, other provider
		assertNotNull(deliver(at(NET, 0, 240, t)));               // same provider, 200 m worse
		assertNull(deliver(at(NET, 0, 441, t + 1000)));           // same provider, 201 m worse
		assertNotNull(deliver(at(GPS, 0, 240, t + 1000)));        // newer, as accurate
		assertNull(deliver(at(GPS, 0, 10, t + 1000 - 120_001)));  // over two minutes older
		assertNotNull(deliver(at(NET, 0, 900, t + 121_001)));     // over two minutes newer
		// A continuous request keeps its one GPS registration after all these deliveries.
		assertEquals(1, shadowOf(manager).getLocationUpdatePendingIntents(GPS).size());

		LocationService.with(app).provider(LocationService.PROVIDER_MIXED).requestSingleUpdate();
		// The best location is shared across requests. This reading is over two minutes older than
		// the last accepted one (t + 121_001), so it is rejected.
		assertNull(deliver(at(GPS, 0, 999, t)));
		assertNotNull(deliver(at(GPS, 0, 10, t + 121_002)));
		// A single request removes its registration after its first accepted reading.
		assertTrue(shadowOf(manager).getLocationUpdatePendingIntents(GPS).isEmpty());
	}

	@Test
	public void singleMixedRequestAnswersAtTheTimeoutAfterARejectedFix() {
		LocationService.with(app).provider(LocationService.PROVIDER_MIXED).requestSingleUpdate();
		assertNotNull(deliver(at(GPS, 0, 10, 10_000)));
		LocationService.with(app).provider(LocationService.PROVIDER_MIXED).cancelAfter(5000).requestSingleUpdate();
		// The reading is older and less accurate than the best at 10_000, so nothing is broadcast
		// yet.
		assertNull(deliver(at(NET, 0, 500, 9_000)));
		// Cleared so that the next started service is the one the timeout starts.
		shadowOf(app).clearStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent answer = handle(shadowOf(app).getNextStartedService());
		// Idling five seconds fires the cancelAfter timeout. Handling the intent it started
		// answers with the best reading so far, which was kept from the previous request.
		assertEquals(10_000, ((Location) answer.getParcelableExtra(LocationService.EXTRA_LOCATION)).getTime());
	}

	@Test
	public void timeoutAnswersLastOrEmptyLocation() {
		LocationService.with(app).provider(GPS).cancelAfter(5000).requestSingleUpdate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Location empty = handle(shadowOf(app).getNextStartedService()).getParcelableExtra(LocationService.EXTRA_LOCATION);
		// With no reading and no last known location, the answer is an empty passive-provider
		// Location, and the GPS registration is removed.
		assertEquals(LocationManager.PASSIVE_PROVIDER, empty.getProvider());
		assertEquals(0, empty.getLatitude(), 0);
		assertTrue(shadowOf(manager).getLocationUpdatePendingIntents(GPS).isEmpty());

		shadowOf(manager).setLastKnownLocation(NET, at(NET, 100, 30, 5000));
		LocationService.with(app).provider(GPS).cancelAfter(5000).requestSingleUpdate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent answer = handle(shadowOf(app).getNextStartedService());
		assertEquals(LocationService.ACTION_LOCATION_CHANGED, answer.getAction());
		// The last known network location answers a GPS request at the timeout.
		assertEquals(5000, ((Location) answer.getParcelableExtra(LocationService.EXTRA_LOCATION)).getTime());

		// a fix before the timeout cancels the stop
		LocationService.with(app).provider(GPS).cancelAfter(5000).requestSingleUpdate();
		assertNotNull(deliver(at(GPS, 0, 10, 6000)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// A reading accepted before the timeout cancels it, so no service is started.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void proximityHitIsBroadcastAndStored() {
		LocationService.with(app).provider(LocationService.PROVIDER_MIXED)
				.requestContinuousUpdate(1000, 0, "slide-2", at(GPS, 0, 20, 0));
		// 100 m from the target is only a plain location change.
		assertEquals(LocationService.ACTION_LOCATION_CHANGED, deliver(at(GPS, 100, 5, 1000)).getAction());
		Intent hit = deliver(at(GPS, 10, 5, 2000));
		assertEquals(LocationService.ACTION_PROXIMITY_HIT, hit.getAction());
		assertEquals("slide-2", hit.getStringExtra(LocationService.EXTRA_PROXIMITY_REQUEST_ID));
		assertEquals("slide-2", app.getSharedPreferences(LocationService.class.getName(), 0).getString("PREF_LAST_HIT", null));
		assertTrue(shadowOf(manager).getLocationUpdatePendingIntents(GPS).isEmpty());
		// A hit at 10 m broadcasts the request id, stores it under PREF_LAST_HIT in preferences
		// named after LocationService, and removes the registrations of both mixed providers.
		assertTrue(shadowOf(manager).getLocationUpdatePendingIntents(NET).isEmpty());
	}
}
