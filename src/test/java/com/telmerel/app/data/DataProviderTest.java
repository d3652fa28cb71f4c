/*
 * Exercises the per-game and app-wide stores reached through DataProvider.with(context): game(id)
 * gives a request keyed by game ID, and global() one for app-wide values. The tests rely on
 * separate requests sharing the same stored data. A value written through one request is read
 * through another, and clear on one game leaves the others intact.
 */
package com.telmerel.app.data;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void gameKeysAndClear() {
		DataProvider.Request.GamePlay a = DataProvider.with(context).game("a");
		a.setNote("note a");
		a.setStartTime(5);
		a.addInventory("map");
		a.setSlideVisited("2");
		a.setLastVisitedSlideID("2");
		DataProvider.with(context).game("b").setNote("note b");
		// An unknown game ID reads as an empty note, not null.
		assertEquals("", DataProvider.with(context).game("c").getNote());
		a.clear();
		assertEquals("", a.getNote());
		assertEquals(0, a.getStartTime());
		assertTrue(a.getInventories().isEmpty());
		assertTrue(a.getVisitedSlides().isEmpty());
		// After clear the last visited slide falls back to "1", the same default a new game shows.
		assertEquals("1", a.getLastVisitedSlideID());
		assertEquals("note b", DataProvider.with(context).game("b").getNote());
	}

	@Test
	public void slides() {
		DataProvider.Request.GamePlay game = DataProvider.with(context).game("g");
		assertEquals("1", game.getLastVisitedSlideID());
		game.setSlideVisited("2");
		game.setSlideVisited("5");
		game.setSlideVisited("2");
		// Visits are kept in order with repeats, so the list is a history rather than a set.
		assertEquals(Arrays.asList("2", "5", "2"), game.getVisitedSlides());
		game.setSlideVisited("4");
		// Marking a slide visited also moves the last visited ID to it, and setLastVisitedSlideID
		// can then overwrite that value on its own.
		assertEquals("4", game.getLastVisitedSlideID());
		game.setLastVisitedSlideID("3");
		assertEquals("3", game.getLastVisitedSlideID());
	}

	@Test
	public void inventories() {
		DataProvider.Request.GamePlay game = DataProvider.with(context).game("g");
		assertTrue(game.getInventories().isEmpty());
		assertTrue(game.addInventory("12"));
		assertTrue(game.addInventory("1"));
		// addInventory returns false for a duplicate and leaves the list unchanged, which keeps
		// the insertion order.
		assertFalse(game.addInventory("12"));
		assertEquals(Arrays.asList("12", "1"), game.getInventories());
	}

	@Test
	public void globalCheatAndLanguage() {
		DataProvider.Request.Global global = DataProvider.with(context).global();
		assertTrue(global.isFirstCheat());
		// The first isFirstCheat call uses up the flag, so a second, fresh request already sees
		// false.
		assertFalse(DataProvider.with(context).global().isFirstCheat());
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMANY);
			// With no stored code, the language follows the default locale as an upper-case code.
			// A stored code also comes back upper-cased: "fr" reads as "FR".
			assertEquals("DE", global.getLanguageCode());
			global.setLanguageCode("fr");
			assertEquals("FR", DataProvider.with(context).global().getLanguageCode());
		} finally {
			// Restores the JVM-wide default locale even when an assertion fails, so other tests
			// keep their own locale.
			Locale.setDefault(locale);
		}
		global.clear();
		assertTrue(global.isFirstCheat());
	}
}
