/*
 * Signs a user up from the form fields, or logs in by email or Facebook for the fragment on top,
 * each through Authenticate with an AuthenticateCallback on this activity. An EXTRA_WORKING flag
 * on the activity's own intent is set once a request starts and makes later sign-up taps do
 * nothing. Facebook results reach the SDK only because onActivityResult forwards them to the
 * CallbackManager created in onCreate.
 */
package com.telmerel.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.telmerel.app.R;
import com.telmerel.app.auth.Authenticate;
import com.telmerel.app.auth.AuthenticateCallback;
import com.telmerel.app.data.DataProvider;
import com.telmerel.app.fragments.LoginFragment;
import com.telmerel.app.managers.NetworkManager;
import com.telmerel.app.proxy.SchemeProxy;

import java.security.InvalidParameterException;

/**
 * Launcher: the sign-up form with the login screen on top of it. An invitation link is remembered
 * until the next login or sign-up.
 */
public class AuthenticatorActivity extends Activity implements View.OnClickListener
{
	private CallbackManager callbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.authenticator);

		// Created before any Facebook login can start, so onActivityResult has a manager to
		// forward to.
		callbackManager = CallbackManager.Factory.create();
		findViewById(R.id.signup_button).setOnClickListener(this);

		String data = getIntent().getDataString();
		// Only a view intent whose link SchemeProxy recognizes as an invitation stores its ID; any
		// other start leaves a stored ID as it is.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && data != null && SchemeProxy.isInvitation(data))
		{
			DataProvider.with(this).global().setInvitationId(SchemeProxy.getParamInvitationId(data));
		}

		// Skipped on recreation, since the fragment manager restores the login fragment itself.
		if (savedInstanceState == null)
		{
			// On the back stack, so its sign-up button pops back to the form below.
			getFragmentManager().beginTransaction()
				.add(R.id.container, new LoginFragment(), LoginFragment.class.getName())
				.addToBackStack(null)
				.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		// Ignores taps once working() has marked a request as started.
		if (getIntent().getBooleanExtra("EXTRA_WORKING", false))
		{
			return;
		}
		String fullName = ((EditText) findViewById(R.id.signup_fullNameEditText)).getText().toString();
		String email = ((EditText) findViewById(R.id.signup_emailEditText)).getText().toString();
		String password = ((EditText) findViewById(R.id.signup_passwordEditText)).getText().toString();
		if (NetworkManager.hasConnection(this, true))
		{
			try
			{
				// Built first so that invalid input throws before working() sets the flag, leaving
				// the form usable for another try.
				Authenticate authenticate = new Authenticate().signup(fullName, email, password);
				working();
				authenticate.authenticate(new AuthenticateCallback(this));
			}
			catch (InvalidParameterException e)
			{
				new AlertDialog.Builder(this)
					.setMessage(R.string.signup_failed)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}
		}
	}

	public void parseLogin(String email, String password)
	{
		working();
		new Authenticate().login(email, password).authenticate(new AuthenticateCallback(this));
	}

	public void facebookLogin()
	{
		// The callback manager is what lets the Facebook result arriving in onActivityResult
		// complete this login.
		new Authenticate().facebook(this, callbackManager).authenticate(new AuthenticateCallback(this));
	}

	private void working()
	{
		getIntent().putExtra("EXTRA_WORKING", true);
	}
}
