/*
 * Checks the device's active network and keeps one process-wide flag recording whether the user
 * agreed to use mobile data. isMobileNetwork asks the user through a dialog when the active
 * network is mobile, and the dialog's listener stores the answer in the static flag before running
 * the caller's callback. hasConnection then treats Wi-Fi as usable whenever it is active and any
 * other active network as usable only while that flag is set, and can show a dialog when the
 * connection is refused.
 */
package com.telmerel.app.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telmerel.app.R;

public final class NetworkManager
{
    /**
     * Shared by every caller in the process; it starts false, so non-Wi-Fi networks count as
     * unavailable until the user answers yes.
     */
    private static boolean networkEnabled = false;

    private static boolean isNetworkEnabled()
    {
        return networkEnabled;
    }

    public static boolean hasConnection(Context context, boolean showMessage)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network gives false; an active Wi-Fi network gives true, while a mobile
        // network gives true only after the user accepted mobile data.
        boolean result = activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || isNetworkEnabled());

        if (!result && showMessage) {
            AlertDialog.Builder messageDialog = new AlertDialog.Builder(context)
                    .setMessage(R.string.connection_action_requires_internet)
                    .setPositiveButton("OK", null);
            messageDialog.show();
        }

        return result;
    }

    private static void setNetworkEnabled(boolean value)
    {
        NetworkManager.networkEnabled = value;
    }

    public static boolean isMobileNetwork(Context context, Runnable callback)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork != null)
        {
            // Network is a mobile data connection
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                DialogInterface.OnClickListener clickListener = new DialogClickListener(callback);
                AlertDialog.Builder messageDialog = new AlertDialog.Builder(context)
                        .setMessage(R.string.connection_mobile_internet_usable)
                        .setNegativeButton(R.string.connection_mobile_internet_usable_no, clickListener)
                        .setPositiveButton(R.string.connection_mobile_internet_usable_yes, clickListener);
                messageDialog.show();
            }
            else
            {
                // Non-mobile networks such as Wi-Fi skip the dialog and leave the flag as it is.
                callback.run();
            }
        }
        else
        {
            // With no network the earlier consent is dropped, so a stored yes no longer counts.
            setNetworkEnabled(false);
            callback.run();
        }

        // This is read before any dialog answer arrives, so when the dialog was just shown it is
        // the flag's previous value; the new value is known only once the callback runs.
        return isNetworkEnabled();
    }

    private static class DialogClickListener implements DialogInterface.OnClickListener
    {
        private final Runnable callback;

        private DialogClickListener(Runnable callback)
        {
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Only the positive button enables the flag; the negative button sets it false.
            setNetworkEnabled(which == DialogInterface.BUTTON_POSITIVE);

            if (callback != null) {
                this.callback.run();
            }
        }
    }
}
