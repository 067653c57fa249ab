/*
 * Asks the user to confirm with a yes/no dialog before opening a link in an external app. The link
 * is opened through a listener attached to the dialog, so nothing happens until the user answers.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.fragments.YesNoDialogFragment;

public class BrowserUtilities {

    public static void launchBrowser(final Activity activity, final String link) {

        YesNoDialogFragment.UserSelectionListener userSelectionListener = new YesNoDialogFragment.UserSelectionListener() {
            @Override
            public void selectedResponse(boolean response) {
                // Only a "yes" answer starts the ACTION_VIEW intent; "no" or cancelling the dialog
                // leaves the user in the app.
                if (response) {
                    Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    activity.startActivity(browseIntent);
                }
            }
        };

        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        String message = activity.getString(R.string.browse_dialog_message);
        String title = activity.getString(R.string.browse_dialog_title);
        YesNoDialogFragment messageDialogFragment = YesNoDialogFragment.newInstance(message, title);
        // Putting the transaction on the back stack lets the back button dismiss the dialog.
        ft.addToBackStack(null);
        messageDialogFragment.setCancelable(true);
        messageDialogFragment.setuserSelectionListener(userSelectionListener);
        messageDialogFragment.show(ft, "message_dialog");
    }
}
