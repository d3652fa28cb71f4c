/*
 * Hosts the login screen: it validates email and password and passes them, or a Facebook login, to
 * the AuthenticatorActivity host, or opens MainActivity for nearby or worldwide browsing. Button
 * clicks and the keyboard Done action go through the same checks. While the activity's intent
 * carries EXTRA_WORKING as true, no click starts anything. On each global layout pass every
 * control is passed to ImageViewUtils.map with the content image, the login_dimension array and
 * its own map array.
 */
package com.telmerel.app.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.telmerel.app.Arguments;
import com.telmerel.app.R;
import com.telmerel.app.activities.AuthenticatorActivity;
import com.telmerel.app.activities.MainActivity;
import com.telmerel.app.managers.NetworkManager;
import com.telmerel.app.utils.ImageViewUtils;

public class LoginFragment extends Fragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

	/** OBJECTS */

	private ImageView contentImage;

	/** EVENTS */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
		View view = inflater.inflate(R.layout.login, container, false);
		// The listener is never removed, so onGlobalLayout runs on every layout pass of this view.
		view.getViewTreeObserver().addOnGlobalLayoutListener(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle inState) {
		super.onViewCreated(view, inState);
		contentImage = (ImageView) view.findViewById(R.id.login_content_image);
		contentImage.setClickable(true);
		view.findViewById(R.id.login_signupButton).setOnClickListener(this);
		view.findViewById(R.id.login_nearbyButton).setOnClickListener(this);
		view.findViewById(R.id.login_worldwideButton).setOnClickListener(this);
		view.findViewById(R.id.login_facebookButton).setOnClickListener(this);
		view.findViewById(R.id.login_startButton).setOnClickListener(this);
		((EditText) view.findViewById(R.id.login_passwordEditText)).setOnEditorActionListener(editorActionListener);
		((EditText) view.findViewById(R.id.login_emailEditText)).setOnEditorActionListener(editorActionListener);
	}

	@Override
	public void onGlobalLayout() {
		// Layout passes can arrive after the fragment has left its activity, where the lookups
		// would fail.
		if (getActivity() != null) {
			ImageViewUtils.map(contentImage, getActivity().findViewById(R.id.login_signupButton), R.array.login_dimension, R.array.login_signup_map);
			ImageViewUtils.map(contentImage, getActivity().findViewById(R.id.login_nearbyButton), R.array.login_dimension, R.array.login_nearby_map);
			ImageViewUtils.map(contentImage, getActivity().findViewById(R.id.login_worldwideButton), R.array.login_dimension, R.array.login_worldwide_map);
			ImageViewUtils.map(contentImage, getActivity().findViewById(R.id.login_facebookButton), R.array.login_dimension, R.array.login_facebook_map);
			ImageViewUtils.map(contentImage, getActivity().findViewById(R.id.login_startButton), R.array.login_dimension, R.array.login_start_map);
			ImageViewUtils.map(contentImage, getActivity().findViewById(R.id.login_emailEditText), R.array.login_dimension, R.array.login_email_map);
			ImageViewUtils.map(contentImage, getActivity().findViewById(R.id.login_passwordEditText), R.array.login_dimension, R.array.login_password_map);
		}
	}

	@Override
	public void onClick(View view) {
		// Ignores every button while EXTRA_WORKING is set on the activity's intent.
		if (isWorking()) {
			return;
		}
		if (view.getId() == R.id.login_startButton) {
			start();
		} else if (view.getId() == R.id.login_signupButton) {
			signup();
		} else if (view.getId() == R.id.login_facebookButton) {
			facebook();
		} else if (view.getId() == R.id.login_nearbyButton) {
			nearby();
		} else if (view.getId() == R.id.login_worldwideButton) {
			worldwide();
		}
	}

	/** METHODS */

	private boolean isWorking() {
		// Reads from the hosting activity's intent and treats a missing extra as false.
		return getActivity().getIntent().getBooleanExtra("EXTRA_WORKING", false);
	}

	private void start() {
		String email = ((EditText) getActivity().findViewById(R.id.login_emailEditText)).getText().toString();
		String password = ((EditText) getActivity().findViewById(R.id.login_passwordEditText)).getText().toString();
		String error = null;
		// Only the first problem is reported: an empty email hides a missing password until it is
		// filled.
		if (Strings.isNullOrEmpty(email)) {
			error = getString(R.string.login_email_error);
		} else if (Strings.isNullOrEmpty(password)) {
			error = getString(R.string.login_password_error);
		}
		if (error != null) {
			new AlertDialog.Builder(getActivity())
						  .setTitle(R.string.login)
						  .setMessage(error)
						  .setPositiveButton(android.R.string.ok, null)
						  .show();
		} else if (NetworkManager.hasConnection(getActivity(), true)) {
			((AuthenticatorActivity) getActivity()).parseLogin(email, password);
		}
	}

	private void facebook() {
		if (NetworkManager.hasConnection(getActivity(), true)) {
			((AuthenticatorActivity) getActivity()).facebookLogin();
		}
	}

	private void signup() {
		// Returns to the previous back stack entry instead of opening a new screen.
		getFragmentManager().popBackStack();
	}

	private void nearby() {
		if (NetworkManager.hasConnection(getActivity(), true)) {
			Intent intent = new Intent(getActivity().getApplicationContext(), MainActivity.class).setAction(Intent.ACTION_CHOOSER);
			// Passes the enum name as a string under ARG_LIST_TYPE, the key and form
			// ListFragment.getListType parses with valueOf.
			intent.putExtra("ARG_LIST_TYPE", Arguments.LIST_TYPE.NEARBY.name());
			startActivity(intent);
		}
	}

	private void worldwide() {
		if (NetworkManager.hasConnection(getActivity(), true)) {
			Intent intent = new Intent(getActivity().getApplicationContext(), MainActivity.class).setAction(Intent.ACTION_CHOOSER);
			// Same launch as nearby, differing only in the WORLDWIDE list type.
			intent.putExtra("ARG_LIST_TYPE", Arguments.LIST_TYPE.WORLDWIDE.name());
			startActivity(intent);
		}
	}

	/** INTERNALS */
	
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
			if (actionId == EditorInfo.IME_ACTION_DONE && !isWorking()) {
				// Done on either the email or the password field submits, unless a login is
				// already working, as onClick checks.
				start();
			}
			// Returning false leaves the action unconsumed, so the platform's default handling for
			// Done still runs.
			return false;
		}
	};

}
