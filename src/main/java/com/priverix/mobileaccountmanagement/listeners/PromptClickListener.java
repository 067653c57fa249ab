package com.priverix.mobileaccountmanagement.listeners;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

import com.priverix.mobileaccountmanagement.fragments.MessageDialogFragment;

/**
 * Class implements a click listener and will display a message dialog
 * fragment if a field is clicked.
 *
 */
public final class PromptClickListener implements View.OnClickListener {
    /** The fragment manager. */
    private FragmentManager fragmentManager;

    /** The title to display on the pop up. */
    private final CharSequence title;

    /** The text to show. */
    private final String textToShow;

    /**
     * Constructs a new prompt click listener.
     *
     * @param title     The title of the dialog.
     * @param textToShow    The text to show in the dialog.
     */
    public PromptClickListener(CharSequence title, String textToShow) {
        this.title = title;
        this.textToShow = textToShow;
    }

    @Override
    public void onClick(View view) {
        // setFragmentManager must be called before any click; otherwise this throws
        // NullPointerException.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        MessageDialogFragment messageDialogFragment =
                MessageDialogFragment.newInstance(textToShow, this.title.toString());
        messageDialogFragment.setDismissListener(
                new MessageDialogFragment.MessageDialogDismissListener() {

                    @Override
                    public void dialogClosed() {
                        //do nothing
                    }
                });
        // Adding to the back stack lets the back button pop the dialog's transaction.
        ft.addToBackStack(null);
        // show commits the transaction under the tag "prompt".
        messageDialogFragment.show(ft, "prompt");
    }

    /**
     * Sets the fragment manager this field will use to display alert views.
     *
     * @param fragmentManager   The fragment manager.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
