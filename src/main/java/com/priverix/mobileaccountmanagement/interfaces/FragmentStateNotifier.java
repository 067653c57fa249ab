package com.priverix.mobileaccountmanagement.interfaces;

/**
 * This interface can be used to notify a fragment what it's state is.
 */
public interface FragmentStateNotifier {
    /**
     * Method that is called on a fragment when it is shown to the user.
     */
    void onFragmentShow();

    /**
     * Method that is called on a fragment when it has been hidden from the
     * user.
     */
    void onFragmentHide();

    /**
     * Refreshes the fragment's content.
     */
    void refresh();
}
