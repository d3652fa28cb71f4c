// Stand-in for the Facebook login SDK: logs in the device's account, given by the system property
// "facebook.account" as "id;name;email" (none: the login is cancelled), and hands the result to the
// registered CallbackManager on the activity's main looper, as the login activity's result would come.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

/**
 * Starts no login activity and ignores the requested permissions; the result is posted straight to
 * the CallbackManager, bypassing the activity's onActivityResult, and unlike the SDK, logging in
 * before registerCallback throws, while a malformed property, such as one with two parts, ends in
 * onError.
 */
public final class LoginManager {

	public static final int LOGIN_REQUEST_CODE = 0xface;
	public static final String ACCOUNT_PROPERTY = "facebook.account";

	private static final String EXTRA_ID = "com.facebook.login.id";
	private static final String EXTRA_NAME = "com.facebook.login.name";
	private static final String EXTRA_EMAIL = "com.facebook.login.email";
	private static final String EXTRA_ERROR = "com.facebook.login.error";

	private static LoginManager sInstance;

	private CallbackManager mCallbackManager;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (sInstance == null)
			sInstance = new LoginManager();
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		if (!(callbackManager instanceof CallbackManagerImpl))
			throw new FacebookException("unexpected CallbackManager");
		mCallbackManager = callbackManager;
		((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				deliver(resultCode, data, callback);
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final CallbackManager callbackManager = mCallbackManager;
		if (callbackManager == null)
			throw new FacebookException("no callback registered");

		final Intent data = new Intent();
		final int resultCode;
		String account = System.getProperty(ACCOUNT_PROPERTY);
		if (account == null || account.trim().isEmpty()) {
			resultCode = Activity.RESULT_CANCELED;
		} else {
			resultCode = Activity.RESULT_OK;
			String[] parts = account.split(";", -1);
			if (parts.length != 3 || parts[0].trim().isEmpty()) {
				data.putExtra(EXTRA_ERROR, ACCOUNT_PROPERTY + " is not id;name;email: " + account);
			} else {
				data.putExtra(EXTRA_ID, parts[0].trim());
				data.putExtra(EXTRA_NAME, parts[1].trim());
				data.putExtra(EXTRA_EMAIL, parts[2].trim());
			}
		}

		new Handler(activity.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callbackManager.onActivityResult(LOGIN_REQUEST_CODE, resultCode, data);
			}
		});
	}

	private static void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
		if (callback == null)
			return;
		if (resultCode != Activity.RESULT_OK || data == null) {
			callback.onCancel();
		} else if (data.hasExtra(EXTRA_ERROR)) {
			callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
		} else if (data.hasExtra(EXTRA_ID)) {
			AccessToken token = new AccessToken(data.getStringExtra(EXTRA_ID),
					data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL));
			callback.onSuccess(new LoginResult(token));
		} else {
			callback.onCancel();
		}
	}
}
