/*
 * Hides the keyboard for an activity, taking the window token from its decor view.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.app.Activity;

public class ViewUtilities {

    /**
     * Hides the keyboard from the activity's window.
     */
    public static void hideSoftKeyboard(Activity activity) {
        SoftKeyPadUtilities.hideKeypad(activity, activity.getWindow().getDecorView());
    }
}
