/*
 * Verifies that Game survives a Parcel round trip. The first test gives every public instance
 * field a distinct value by reflection, so a field read back in the wrong order shows up as a
 * mismatch. It expects transient fields to read back as null and the parcel to be fully consumed.
 * The second test covers a game that has no location.
 */
package com.telmerel.app.data;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	@Test
	public void parcelRoundTrip() throws Exception {
		Game game = new Gson().fromJson("{\"location\":{\"longitude\":8.54,\"latitude\":47.37}}", Game.class);
		// every public field gets a value of its own, so a swapped read shows
		int n = 0;
		for (Field f : Game.class.getFields()) {
			n++;
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			} else if (f.getType() == String.class) {
				f.set(game, f.getName());
			} else if (f.getType() == int.class) {
				f.setInt(game, n);
			} else if (f.getType() == float.class) {
				f.setFloat(game, n + 0.5f);
			} else if (f.getType() == boolean.class) {
				// Booleans follow the counter, so fields with even counters get true and odd ones
				// false.
				f.setBoolean(game, n % 2 == 0);
			}
		}
		Parcel parcel = Parcel.obtain();
		game.writeToParcel(parcel, 0);
		// Rewinds the parcel before reading, because writing leaves the position at the end.
		parcel.setDataPosition(0);
		Game copy = Game.CREATOR.createFromParcel(parcel);
		for (Field f : Game.class.getFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				assertEquals(f.getName(), Modifier.isTransient(f.getModifiers()) ? null : f.get(game), f.get(copy));
			}
		}
		assertEquals(47.37, copy.getLatLng().latitude, 1e-5);
		assertEquals(8.54, copy.getLatLng().longitude, 1e-5);
		// No bytes left over means reads and writes agree in count, not just in the values
		// compared above.
		assertEquals(0, parcel.dataAvail());
	}

	@Test
	public void parcelsAGameWithoutALocation() throws Exception {
		Game game = new Gson().fromJson("{\"gameID\":\"g\",\"title\":\"Walk\",\"gameSizeMB\":2.5}", Game.class);
		Parcel parcel = Parcel.obtain();
		game.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Game copy = Game.CREATOR.createFromParcel(parcel);
		// A game parcelled without a location must read back with getLocation null.
		assertNull(copy.getLocation());
		assertEquals("Walk", copy.title);
		assertEquals(2.5f, copy.gameSizeMB, 0);
		assertEquals(0, parcel.dataAvail());
	}
}
