package com.telmerel.app.proxy;

import com.telmerel.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in calls to the backend. Each answers the backend's JSON: "err" 0 with the user's userID,
 * realName, email and fbID, otherwise a non-zero "err" (-1 when the backend gave no answer).
 */
public final class AuthProxy {

	public static JSONObject login(String email, String password) {
		return answer(BackendProxy.post(Application.getAppContext(), "login",
				"email", email, "password", password));
	}

	public static JSONObject signup(String fullName, String email, String password) {
		return answer(BackendProxy.post(Application.getAppContext(), "signup",
				"fullName", fullName, "email", email, "password", password));
	}

	public static JSONObject loginWithFacebook(String name, String email, String facebookID) {
		return answer(BackendProxy.post(Application.getAppContext(), "facebookLogin",
				"name", name, "email", email, "fbID", facebookID));
	}

	/**
	 * Asks the backend to mail a password reset link, written in the given language.
	 */
	public static JSONObject forgotPasswordEmail(String email, String lang) {
		return answer(BackendProxy.post(Application.getAppContext(), "forgotPassword",
				"email", email, "lang", lang));
	}

	private static JSONObject answer(JSONObject result) {
		if (result == null) {
			result = new JSONObject();
			try {
				result.put("err", -1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
