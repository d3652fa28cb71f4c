/*
 * Keeps the signed-in user's JSON in one shared instance and in SharedPreferences named after the
 * class, under the key "userJSON". getCurrentUser restores it from preferences on first use and
 * returns null while nothing is stored. The getters read "userID", "realName", "email" and "fbID",
 * and return null when a field is missing. setCurrentUser is package-private and is called by
 * Authenticate after a successful response.
 */
package com.telmerel.app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmerel.app.Application;

import org.json.JSONObject;

public class TelmerelUser{	
	private static TelmerelUser instance = null;
	
	private JSONObject userJSON;	

	private TelmerelUser() {		
		
	}
	
	public static TelmerelUser getCurrentUser() {
		// While nothing is stored, each call reads preferences again.
		if(instance == null){			
			loadCurrentUser(Application.getAppContext());
		}		
		return instance;
	}		

	public String getObjectId() {
		String ret = null;
		try {
			// Reads the shared instance rather than this, as do the other getters.
			ret = instance.userJSON.getString("userID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}	

	public String getFullName() {
		String ret = null;
		try {
			ret = instance.userJSON.getString("realName");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public String getEmail() {
		String ret = null;
		try {
			ret = instance.userJSON.getString("email");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public String getFacebookID() {
		String ret = null;
		try {
			ret = instance.userJSON.getString("fbID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	static void setCurrentUser(JSONObject userJSON) {
		if(instance == null)
			instance = new TelmerelUser();
		
		// Memory is updated first, so reads see the new user at once while apply writes to disk
		// asynchronously.
		instance.userJSON = userJSON;
		
		final SharedPreferences settings = Application.getAppContext().getSharedPreferences(TelmerelUser.class.getSimpleName(),Context.MODE_PRIVATE);	        
		settings.edit().putString("userJSON", userJSON.toString()).apply();		
	}
	
	private static void loadCurrentUser(Context context)
	{		
		final SharedPreferences settings = context.getSharedPreferences(TelmerelUser.class.getSimpleName(),Context.MODE_PRIVATE);	        
		String userJSON = settings.getString("userJSON", null);
		
		if(userJSON != null){
			try {
				// The instance exists before parsing, so a stored string that fails to parse
				// leaves a user with null JSON, and every getter then returns null.
				instance = new TelmerelUser();
				instance.userJSON = new JSONObject(userJSON);
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}		
	}	
	
}
