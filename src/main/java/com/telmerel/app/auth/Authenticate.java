/*
 * Runs one authentication attempt, set up in two steps: facebook, signup or login records the mode
 * and its inputs, then authenticate(callback) starts the matching flow. Email login and signup
 * call AuthProxy in a BackgroundAuthTask. The Facebook flow asks LoginManager for read
 * permissions, fetches the user's id, name and email with a Graph "me" request, and then calls
 * AuthProxy in the same kind of task. Each task hands its JSON to processResponse, which stores
 * the user in TelmerelUser when "err" is 0. onCallback then reports the code and clears the stored
 * state.
 */
package com.telmerel.app.auth;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.common.base.Strings;
import com.telmerel.app.proxy.AuthProxy;

import java.security.InvalidParameterException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class Authenticate {
	
	/**
	 * NONE until a mode method is called, and reset to NONE after every completed callback.
	 */
	private AUTH_TYPE mAuthType;
	private Activity mActivity;
	private String mEmail, mPassword, mFullName;
	private CallbackManager mCallbackManager;
	private AuthCallback mAuthCallback;

	public enum AUTH_TYPE{
		NONE,FACEBOOK,LOGIN,SIGNUP
	}
	
	/**
     * Interface that handles the result of the authentication action.
     * resultCode = 0 success, otherwise error
     */
    public interface AuthCallback {
        void done(AUTH_TYPE type,String email,int resultCode);
    }
	
	public Authenticate() {
		mAuthType = AUTH_TYPE.NONE;
	}

	/**
	 * Only the activity is checked; callbackManager is stored as given, and mEmail is not set in
	 * this mode.
	 */
	public Authenticate facebook(Activity activity, CallbackManager callbackManager) throws InvalidParameterException {		
		if (activity == null)
			throw new InvalidParameterException("activity");
		mAuthType = AUTH_TYPE.FACEBOOK;
		mActivity = activity;
		mCallbackManager = callbackManager;		
		return this;
	}

	public Authenticate signup(String fullName, String email, String password) throws InvalidParameterException {
		if (Strings.isNullOrEmpty(fullName))
			throw new InvalidParameterException("fullName");
		if (Strings.isNullOrEmpty(email))
			throw new InvalidParameterException("email");
		if (Strings.isNullOrEmpty(password))
			throw new InvalidParameterException("password");

		mAuthType = AUTH_TYPE.SIGNUP;
		mFullName = fullName;
		mEmail = email;
		mPassword = password;

		return this;
	}

	public Authenticate login(String email, String password) throws InvalidParameterException {
		if (Strings.isNullOrEmpty(email))
			throw new InvalidParameterException("email");
		if (Strings.isNullOrEmpty(password))
			throw new InvalidParameterException("password");

		mAuthType = AUTH_TYPE.LOGIN;
		// Clears any full name left over from an earlier signup setup.
		mFullName = null;
		mEmail = email;
		mPassword = password;		
		return this;
	}

	
	/**
	 * The callback is stored before the flow starts so the asynchronous result can reach it; in
	 * NONE mode nothing runs and done is never called.
	 */
	public void authenticate(AuthCallback callback) {		
		mAuthCallback = callback;
		switch (mAuthType) {
		case FACEBOOK:
			loginWithFacebook();
			break;
		case LOGIN:
			loginWithTelmerel();
			break;
		case SIGNUP:
			signUpWithTelmerel();
			break;
		default:
			break;
		}
	}

	private void signUpWithTelmerel() {
		new BackgroundAuthTask() {
			@Override
			protected JSONObject doInBackground(Void... params) {			
				return AuthProxy.signup(mFullName, mEmail,mPassword);
			}
		}.execute();
	}

	private void loginWithTelmerel() {
		new BackgroundAuthTask() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return AuthProxy.login(mEmail, mPassword);
			}
		}.execute();
	}
	
	private void loginWithFacebook() {
		// Registers a fresh callback on the shared LoginManager on every Facebook attempt.
		LoginManager.getInstance().registerCallback(mCallbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						final GraphRequest request = GraphRequest.newMeRequest(
								loginResult.getAccessToken(),
								new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject object, GraphResponse response) {
										try {
											// getString throws JSONException when a field is
											// absent, for example when email was not granted; the
											// catch below then ends the attempt without calling
											// done.
											final String facebookID = object.getString("id");
											final String name = object.getString("name");
											final String email = object.getString("email");											
											
											// This task reads the local name, email and id, not
											// the fields, and reports mEmail, which is null in
											// this mode.
											new BackgroundAuthTask() {
												@Override
												protected JSONObject doInBackground(Void... params) {
													return AuthProxy.loginWithFacebook(name, email, facebookID);
												}
											}.execute();
											
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
								Bundle parameters = new Bundle();
								// Requests the profile fields explicitly; id, name and email are
								// the ones read above.
								parameters.putString("fields","id, name, first_name, last_name, email");
								request.setParameters(parameters);
								request.executeAsync();							
					}

					// Error and cancel are ignored, so done is not called in either case.
					@Override
					public void onError(FacebookException e) {
					}

					@Override
					public void onCancel() {
					}
				});
		LoginManager.getInstance().logInWithReadPermissions(mActivity,Arrays.asList("email", "public_profile"));
	}

	/**
	 * The base doInBackground returns null, and each flow overrides it; onPostExecute runs on the
	 * UI thread, so done is called there.
	 */
	private class BackgroundAuthTask extends AsyncTask<Void,Void,JSONObject>{
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			final int resultCode = processResponse(result);
			onCallback(resultCode);			
		}
	}
	
	private int processResponse(JSONObject result)
	{
		try {
			// A null result throws here and is caught, giving -1; any other "err" value is
			// returned unchanged.
			int resultCode = result.getInt("err");
			
			if(resultCode == 0){
				// The response object becomes the stored user JSON, so it must carry the fields
				// TelmerelUser reads.
				TelmerelUser.setCurrentUser(result);
			}
			
			return resultCode;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return -1;
	}
	
	private void onCallback(int resultCode)
	{
		
		// done receives the mode and email before they are reset below.
		if(mAuthCallback != null)
			mAuthCallback.done(mAuthType,mEmail,resultCode);
		//Clear variables
		mAuthCallback = null;		
		mAuthType = AUTH_TYPE.NONE;		
		mPassword = null;	
		mEmail = null;
		mFullName = null;
	}

}
