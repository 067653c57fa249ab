package com.priverix.mobileaccountmanagement.listeners;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.PasscodeSetupManager;
import com.priverix.mobileaccountmanagement.Utilities.ViewUtilities;
import com.priverix.mobileaccountmanagement.activities.RegisterStep4Activity;
import com.priverix.mobileaccountmanagement.interfaces.ErrorMessageDisplayer;

/**
 * Represents a listener for a single text field that will allow passcode
 * validation, shows or hides the second row of passcode fields and clears
 * text from that row.
 */
public class ComplexDigitFieldListener extends SingleDigitFieldListener {
    /** A reference to the first row of passcode fields. */
    private final EditText[] firstPasscodeRow;
    /** A reference to the other row of passcode fields. */
    private final EditText[] secondPasscodeRow;
    /** The necessary activity. */
    private final RegisterStep4Activity mActivity;
    /** An error message displayer to display validation messages. */
    private final ErrorMessageDisplayer errorDisplayer;

    /**
     * Constructs a new complex text field listener.
     *
     * @param field                 The field this listener works on.
     * @param previousField         The previous field in the chain.
     * @param nextField             The field to switch focus to.
     * @param activity              The current activity.
     * @param firstPasscodeRow      The first row of passcodes.
     * @param secondPasscodeRow     The second row of passcodes.
     * @param errorDisplayer        The error displayer for error messages.
     */
    public ComplexDigitFieldListener(
            EditText field,
            EditText previousField,
            EditText nextField,
            RegisterStep4Activity activity,
            EditText[] firstPasscodeRow,
            EditText[] secondPasscodeRow,
            ErrorMessageDisplayer errorDisplayer) {

        // The superclass takes next before previous, unlike this constructor's order.
        super(activity, field, nextField, previousField);
        this.firstPasscodeRow = firstPasscodeRow;
        this.secondPasscodeRow = secondPasscodeRow;
        this.mActivity = activity;
        this.errorDisplayer = errorDisplayer;
    }

    /**
     * Displays the specified error message to the end user.
     *
     * @param errorMessage the error message to display
     */
    private void displayErrorMessage(String errorMessage) {
        errorDisplayer.displayErrorMessage(errorMessage);
    }

    /**
     * Hides any error messages currently being displayed.
     */
    private void hideErrorMessage() {
        errorDisplayer.hideErrorMessage();
    }

    @Override
    public void afterTextChanged(Editable text) {
        // The layout must contain this row; otherwise findViewById returns null and setVisibility
        // throws.
        View rowLayout =
                mActivity.findViewById(R.id.register_step_4_passcode_second_row_layout);
        boolean showSuccess = true;

        String firstRowString =
                PasscodeSetupManager.getPasscodeString(firstPasscodeRow);
        // Only a complete four-digit first row is validated. Shorter input instead hides the
        // second row.
        if (firstRowString.length() == PasscodeSetupManager.NUMBER_OF_DIGITS) {
            if (!PasscodeSetupManager.isValid(firstRowString)) {
                // Codes 1 to 3 map to messages. Any other code shows an empty message but still
                // clears the fields.
                int errorCode = PasscodeSetupManager.getInvalidPasscodeErrorCode();
                String errorMessage = "";
                switch (errorCode) {
                    case PasscodeSetupManager.PASSCODE_NOT_ALL_NUMBERS:
                        errorMessage = mActivity.getString(R.string.invalid_passcode_enter_only_numbers_text);
                        break;
                    case PasscodeSetupManager.PASSCODE_REPEATED_NUMBERS:
                        errorMessage = mActivity.getString(R.string.invalid_passcode_repeated_numbers_text);
                        break;
                    case PasscodeSetupManager.PASSCODE_RUN_OF_NUMBERS:
                        errorMessage = mActivity.getString(R.string.invalid_passcode_run_of_numbers_text);
                        break;
                }
                displayErrorMessage(errorMessage);
                // Marked as failed so the superclass does not move focus forward after an invalid
                // passcode.
                showSuccess = false;
                mActivity.clearPasscodeFields();
            } else {
                rowLayout.setVisibility(View.VISIBLE);
                hideErrorMessage();
                showSuccess = true;
            }
        } else {
            // Editing the first row empties and hides the confirmation row, so the confirmation
            // must be typed again.
            if (rowLayout.getVisibility() == View.VISIBLE) {
                rowLayout.setVisibility(View.GONE);
                for (int i = 0; i < secondPasscodeRow.length; i++) {
                    secondPasscodeRow[i].setText("");
                    secondPasscodeRow[i].clearFocus();
                }
            }
        }

        String secondRowString =
                PasscodeSetupManager.getPasscodeString(secondPasscodeRow);
        // The keyboard hides only once both rows hold four characters.
        if (firstRowString.length() == PasscodeSetupManager.NUMBER_OF_DIGITS
                && secondRowString.length() == PasscodeSetupManager.NUMBER_OF_DIGITS) {
            ViewUtilities.hideSoftKeyboard(mActivity);
        }

        if (showSuccess) {
            super.afterTextChanged(text);
        }
    }
}
