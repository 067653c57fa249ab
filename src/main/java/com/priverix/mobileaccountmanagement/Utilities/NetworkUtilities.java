/*
 * Checks connectivity and shows the network-error dialog. The dialog is created on the UI thread
 * and shown under one tag, so a second request while it is present does nothing. It is skipped
 * once the activity is finishing, destroyed or has saved its state. The flag travels in the
 * dialog's arguments.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.priverix.mobileaccountmanagement.fragments.NetworkStatusDialogFragment;

public class NetworkUtilities {

    private static final String NETWORK_STATUS_DIALOG_TAG = "network_status";

    /**
     * True when the active network is connected. Safe to call from any thread.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, which reports offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shows the network status dialog on the UI thread, once, unless the activity is going away.
     * clearBackstackOnDismiss is handed to the dialog, which exits the app on "No" when it is true.
     */
    public static void getNetworkStatusErrorPrompt(final Activity activity, final boolean clearBackstackOnDismiss) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Showing after the state is saved would commit a fragment transaction that throws
                // IllegalStateException.
                if (activity.isFinishing() || activity.isDestroyed()
                        || activity.getFragmentManager().isStateSaved()
                        || activity.getFragmentManager().findFragmentByTag(NETWORK_STATUS_DIALOG_TAG) != null) {
                    return;
                }
                // A Bundle argument survives the fragment's re-creation, which a field would not.
                Bundle arguments = new Bundle();
                arguments.putBoolean("clear_backstack", clearBackstackOnDismiss);
                NetworkStatusDialogFragment dialog = new NetworkStatusDialogFragment();
                dialog.setArguments(arguments);
                dialog.show(activity.getFragmentManager(), NETWORK_STATUS_DIALOG_TAG);
            }
        });
    }
}
