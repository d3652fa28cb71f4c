/*
 * Drives the login screen against a BackendServer started for each test on the port of the app's
 * backend setting, after TestDevice.setUp has reset the app's statics. Each test builds
 * AuthenticatorActivity through Robolectric, types into its fields and clicks. It then polls the
 * main looper with idleUntil until the background work either starts the next activity or shows a
 * dialog. The outcome is checked on three sides: the started intent, what DataProvider stored, and
 * what the backend recorded. started and assertMessage are package-visible statics, and
 * MainActivityTest imports assertMessage.
 */
package com.telmerel.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.telmerel.app.R;
import com.telmerel.app.TestDevice;
import com.telmerel.app.auth.TelmerelUser;
import com.telmerel.app.data.DataProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {

	/**
	 * Started before and stopped after each test. Some tests stop it early, so tearDown then stops
	 * it a second time.
	 */
	private BackendServer backend;

	@Before
	public void setUp() throws Exception {
		// startBackend reads the port from R.string.backend_url, so the server listens where the
		// app's calls go.
		backend = TestDevice.startBackend();
		// Runs after the server is up. It clears the signed-in user, the location state and the
		// local broadcast manager that an earlier test left, then installs Wi-Fi, the last known
		// location and the unpaid store.
		TestDevice.setUp();
	}

	@After
	public void tearDown() {
		backend.stop();
		// System properties live for the whole JVM, so the account set by the device-account test
		// would otherwise still be there in the next test.
		System.clearProperty("facebook.account");
	}

	private static Activity start(Intent intent) {
		// setup() takes the activity through create, start and resume, so its views exist at
		// return. A null intent lets Robolectric build a default one.
		return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Empty strings are typed as given, so tests can reach the screen's checks for empty fields.
	 * The click only starts the work, which callers wait for with started or assertMessage.
	 */
	private static void login(Activity activity, String email, String password) {
		type(activity, R.id.login_emailEditText, email);
		type(activity, R.id.login_passwordEditText, password);
		activity.findViewById(R.id.login_startButton).performClick();
	}

	/** The activity the app started next, once its background work has started one. */
	static Intent started(Activity activity) throws InterruptedException {
		// Peeking leaves the intent queued until the wait ends. If ten seconds pass with no start,
		// getNextStartedActivity returns null to the caller.
		TestDevice.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Waits for the latest dialog to say the message and checks it. */
	static void assertMessage(String expected) throws InterruptedException {
		// The assertEquals after the wait turns a timeout into a failure that shows the message
		// actually present.
		TestDevice.idleUntil(() -> expected.equals(message()));
		assertEquals(expected, message());
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns the dialog's CharSequence into a String so equals compares text; a
		// dialog without a message gives the text "null".
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void logsInAndLandsOnTheGameListWithTheUsersCredits() throws Exception {
		Activity activity = start(null);
		login(activity, "anna@example.com", "secret1");

		// The credits checked next are the ones the backend answered for this account, stored
		// locally by DataProvider.
		assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
		assertEquals(50, DataProvider.with(activity).global().getCredits());
	}

	@Test
	public void refusesEmptyFieldsAndOffersAResetAfterAWrongPassword() throws Exception {
		Activity activity = start(null);
		// Each empty field has its own error text. assertMessage looks only at the latest dialog,
		// so the second check passes only once a new dialog with the password error has appeared.
		login(activity, "", "secret1");
		assertMessage(activity.getString(R.string.login_email_error));
		login(activity, "anna@example.com", "");
		assertMessage(activity.getString(R.string.login_password_error));

		login(activity, "anna@example.com", "wrong");
		assertMessage(activity.getString(R.string.login_failed));
		// The positive button of the failed-login dialog asks for a password reset, which the
		// backend records for that email.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertMessage(activity.getString(R.string.password_reset_message));
		assertTrue(backend.resetRequested("anna@example.com"));
		// Neither the wrong password nor the reset may start an activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The reset ends the work, so the screen takes a login again.
		login(activity, "anna@example.com", "secret1");
		assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
	}

	@Test
	public void signsUpThroughTheFormBelowAndRefusesATakenEmail() throws Exception {
		// Both rounds reuse the same backend, each with a fresh activity. Round 0 creates the
		// account and lands on MainActivity. Round 1 meets the email that round 0 took, so it must
		// show signup_failed and start nothing.
		for (int attempt = 0; attempt < 2; attempt++) {
			Activity activity = start(null);
			activity.findViewById(R.id.login_signupButton).performClick();
			TestDevice.idle(100);
			// The sign-up form replaces the login form, so the login button is gone from the view
			// tree.
			assertNull(activity.findViewById(R.id.login_startButton));
			type(activity, R.id.signup_fullNameEditText, "Dora Neu");
			type(activity, R.id.signup_emailEditText, "dora@example.com");
			type(activity, R.id.signup_passwordEditText, "secret3");
			activity.findViewById(R.id.signup_button).performClick();
			if (attempt == 0) {
				assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
				// The current user's object ID must equal the ID the backend gave the new email,
				// which shows the app kept the sign-up answer as the signed-in user.
				assertEquals(TelmerelUser.getCurrentUser().getObjectId(), backend.userIDOf("dora@example.com"));
			} else {
				assertMessage(activity.getString(R.string.signup_failed));
				assertNull(shadowOf(activity).getNextStartedActivity());
			}
		}
	}

	@Test
	public void logsInWithTheDevicesFacebookAccount() throws Exception {
		// The value is an ID, a name and an email separated by semicolons; the app takes it as the
		// device's account. The user ID and the credits asserted below are the backend's answer
		// for that account.
		System.setProperty("facebook.account", "100200300;Ben Beispiel;ben@example.com");
		Activity activity = start(null);
		activity.findViewById(R.id.login_facebookButton).performClick();

		assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
		assertEquals("u-ben", TelmerelUser.getCurrentUser().getObjectId());
		assertEquals(20, DataProvider.with(activity).global().getCredits());
	}

	@Test
	public void takesAnEmailLoginAfterACancelledFacebookLogin() throws Exception {
		Activity activity = start(null);
		// No account property is set here, so this login does not complete. The 100 ms let it end
		// before the email login is tried on the same screen.
		activity.findViewById(R.id.login_facebookButton).performClick();
		TestDevice.idle(100);
		login(activity, "anna@example.com", "secret1");

		assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
	}

	@Test
	public void sendsTheInvitationOfALinkAtTheNextLogin() throws Exception {
		// The link's invitationID is stored as the activity is created, before any login.
		Activity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("telmerel://invitation?invitationID=inv-7")));
		assertEquals("inv-7", DataProvider.with(activity).global().getInvitationId());
		login(activity, "anna@example.com", "secret1");

		// This only waits for the landing activity. By then the login has sent the stored
		// invitation, the backend has recorded it for the user, and the app has cleared it so it
		// is not sent again.
		started(activity);
		assertEquals("inv-7", backend.inviterOf("u-anna"));
		assertNull(DataProvider.with(activity).global().getInvitationId());
	}

	@Test
	public void failsWithoutTheBackendOrAConnection() throws Exception {
		// With the server stopped, the login ends in the same login_failed dialog as a wrong
		// password.
		backend.stop();
		Activity activity = start(null);
		login(activity, "anna@example.com", "secret1");
		assertMessage(activity.getString(R.string.login_failed));
		// The negative button closes the dialog without a reset. Afterwards the intent no longer
		// carries EXTRA_WORKING, which the second login below relies on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestDevice.idle(100);
		assertFalse(activity.getIntent().hasExtra("EXTRA_WORKING"));

		// With no active network, the login is refused with connection_action_requires_internet
		// and starts nothing.
		shadowOf(TestDevice.context().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		login(activity, "anna@example.com", "secret1");
		assertMessage(activity.getString(R.string.connection_action_requires_internet));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
