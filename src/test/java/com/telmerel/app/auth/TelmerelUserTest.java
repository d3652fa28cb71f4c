/*
 * Checks that the signed-in user outlives its in-memory singleton. The test clears the private
 * static instance field by reflection before storing a user from JSON and again afterwards, then
 * expects getCurrentUser to rebuild every field.
 */
package com.telmerel.app.auth;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TelmerelUserTest {

	@Test
	public void keptAcrossReload() throws Exception {
		Field instance = TelmerelUser.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		assertNull(TelmerelUser.getCurrentUser());
		TelmerelUser.setCurrentUser(new JSONObject("{\"userID\":\"u-anna\",\"realName\":\"Anna\",\"email\":\"anna@example.com\",\"fbID\":\"7\"}"));
		// Dropping the cached object here means the values read below can only come from what
		// setCurrentUser kept outside this field.
		instance.set(null, null);
		TelmerelUser user = TelmerelUser.getCurrentUser();
		assertEquals("u-anna", user.getObjectId());
		assertEquals("Anna", user.getFullName());
		assertEquals("anna@example.com", user.getEmail());
		assertEquals("7", user.getFacebookID());
		// Resets the singleton so later tests do not start with this user signed in.
		instance.set(null, null);
	}
}
