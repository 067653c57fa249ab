package com.priverix.mobileaccountmanagement.interfaces;

/**
 * Shows or hides one user-facing error, such as a passcode message.
 */
public interface ErrorMessageDisplayer {
    /**
     * Display an error to the user.
     * @param errorMessage The error message to display.
     */
    void displayErrorMessage(String errorMessage);

    /**
     * Hide the error message.
     */
    void hideErrorMessage();
}
