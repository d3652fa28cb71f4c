/*
 * Tests that NetworkManager asks before using mobile data and keeps the answer in static state, so
 * the order of steps in the single test matters. A Yes answer opens mobile connections, and a
 * missing network makes hasConnection show a dialog with the requires-internet message. The helper
 * answer() calls isMobileNetwork, taps a button on the newest dialog and then runs the main
 * looper. The callbacks field counts every callback run, and the test checks it as a running
 * total.
 */
package com.telmerel.app.managers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.telmerel.app.R;
import com.telmerel.app.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

	private final Context context = TestDevice.context();
	private int callbacks;

	/** Asks about mobile data and answers the dialog with the given button. */
	private void answer(int button) {
		NetworkManager.isMobileNetwork(context, () -> callbacks++);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Runs the work posted to the main looper, so the callback for the tapped button has run
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mobileDataOnlyWhenAllowed() {
		TestDevice.network(ConnectivityManager.TYPE_MOBILE);
		answer(DialogInterface.BUTTON_NEGATIVE); // networkEnabled is static: start from No
		assertFalse(NetworkManager.hasConnection(context, false));
		answer(DialogInterface.BUTTON_POSITIVE);
		// Each answered dialog runs the callback once, whether the answer was No or Yes.
		assertEquals(2, callbacks);
		assertTrue(NetworkManager.hasConnection(context, false));
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		// Passing true with no active network shows a dialog, and the next lines read that
		// dialog's message text.
		assertFalse(NetworkManager.hasConnection(context, true));
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertEquals(context.getString(R.string.connection_action_requires_internet), message.getText().toString());
		assertFalse(NetworkManager.isMobileNetwork(context, () -> callbacks++));
		// With no network, isMobileNetwork returns false and still runs the callback, with no
		// dialog answered.
		assertEquals(3, callbacks);
		TestDevice.network(ConnectivityManager.TYPE_MOBILE);
		// The earlier Yes no longer holds once the mobile network is back, so the connection is
		// refused again.
		assertFalse(NetworkManager.hasConnection(context, false));

		TestDevice.network(ConnectivityManager.TYPE_WIFI);
		assertFalse(NetworkManager.isMobileNetwork(context, () -> callbacks++));
		assertEquals(4, callbacks);
		// On Wi-Fi there is no question to ask, the callback runs at once and the connection
		// counts.
		assertTrue(NetworkManager.hasConnection(context, false));
	}
}
