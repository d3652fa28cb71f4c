/*
 * Pins the null handling of GameList.createGameListByJson. A null or empty string yields null, a
 * null or key-less JSONObject yields an empty game list, and each entry of a games array keeps its
 * gameID.
 */
package com.telmerel.app.data;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameListTest {

	@Test
	public void fromNullAndEmpty() throws Exception {
		assertNull(GameList.createGameListByJson((String) null));
		assertNull(GameList.createGameListByJson(""));
		assertTrue(GameList.createGameListByJson((JSONObject) null).getGames().isEmpty());
		assertTrue(GameList.createGameListByJson(new JSONObject()).getGames().isEmpty());
		assertEquals("a", GameList.createGameListByJson(new JSONObject("{\"games\":[{\"gameID\":\"a\"}]}")).getGames().get(0).gameID);
	}
}
