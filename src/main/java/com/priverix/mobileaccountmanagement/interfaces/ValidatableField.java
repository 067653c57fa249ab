package com.priverix.mobileaccountmanagement.interfaces;

import android.widget.TextView;

/**
 * A form field that validates itself, reports failures through the view given to setErrorView, and
 * can refocus itself after failing.
 */
public interface ValidatableField {
    /**
     * Determines whether this field is validated correctly or not.
     * @return True if validated; false otherwise.
     */
    boolean validate();

    /**
     * Sets the view used to report this field's validation error.
     * @param errorField The text view used to report the error.
     */
    void setErrorView(TextView errorField);

    /**
     * The validation error message string.
     */
    String validationErrorMessage();

    /**
     * Sets the validation error message.
     *
     * @param errorMessage  The error message to display to the user.
     */
    void setValidationErrorMessage(String errorMessage);

    /**
     * Request that the failed field request a focus onto itself.
     */
    void requestFocusToFailedField();
}
