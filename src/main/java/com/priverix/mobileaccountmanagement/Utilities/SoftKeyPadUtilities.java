/*
 * Drives the keyboard in two ways. For ordinary views it hides the keyboard at once through
 * InputMethodManager, using the view's window token. For dialogs it sets a soft-input state on the
 * dialog's window, always visible or always hidden, through one helper that skips a null dialog or
 * window.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard.
 */
public class SoftKeyPadUtilities {

    /**
     * Hides the keyboard from the window the view is in. Nothing happens for a null view.
     */
    public static void hideKeypad(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flags 0 hides the keyboard however it was opened.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showDialogKeyPad(Dialog dialog) {
        // ALWAYS_VISIBLE asks for the keyboard whenever the window takes focus, not only the first
        // time.
        setDialogSoftInputMode(dialog, WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public static void hideDialogKeyPad(Dialog dialog) {
        setDialogSoftInputMode(dialog, WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private static void setDialogSoftInputMode(Dialog dialog, int mode) {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(mode);
        }
    }
}
