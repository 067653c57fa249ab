/*
 * Runs a dialog that takes a passcode with a fixed number of digits and sends it to the server
 * through MAMClient.setPasscode. While the request is pending, a progress bar shows and the inputs
 * are disabled. Success passes the passcode to the registered listener; an error shows a message
 * with the attempts left, or reports the passcode as blocked once none remain. The
 * forgotten-passcode button clears the task stack and opens sign-in. Dismissing the dialog cancels
 * any pending request and notifies the dismiss listener.
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.PasscodeSetupManager;
import com.priverix.mobileaccountmanagement.Utilities.SoftKeyPadUtilities;
import com.priverix.mobileaccountmanagement.Utilities.TaskStackManager;
import com.priverix.mobileaccountmanagement.activities.MobileAccountManagementActivity;
import com.priverix.mobileaccountmanagement.activities.SignInActivity;
import com.priverix.mobileaccountmanagement.customcontrols.EditFieldWithPrompt;

import java.util.Formatter;

/**
 * The host must be a MobileAccountManagementActivity, because validation and error paths cast
 * getActivity() to it in order to shake the field.
 */
public class PasscodeDialogFragment extends DialogFragment {

    public static final int BAD_PASSCODE = 403;

    /**
     * passcodeEntered fires after the server accepts the passcode, forgottenPasscode fires just
     * before sign-in is launched, and passcodeBlocked fires when no attempts remain.
     */
    public interface PasscodeDialogFragmentListener {
        void passcodeEntered(String passcode);
        void forgottenPasscode();
        void passcodeBlocked();
    }

    /**
     * Called from onDismiss each time the dialog closes, unless it was cleared first, as
     * handleSuccessAndUnregisterDismissListener does.
     */
    public interface PasscodeDialogDismissListener {
        void passcodeDialogClosed();
    }

    private EditFieldWithPrompt passcode;
    private ProgressBar progressBar;
    private TextView errorMessage;
    private Button continueButton;
    private Button forgottenPasscodeButton;
    private PasscodeDialogFragmentListener listener;
    private PasscodeDialogDismissListener dismissListener;
    /**
     * Keeps the last text given to showError, even before the views exist, so onCreateDialog can
     * redisplay it.
     */
    private String errorMessageText = null;
    /**
     * Handle of the in-flight request, non-null only while one is pending; the success path,
     * handleError and onDismiss each reset it to null.
     */
    private AppClientOperation passcodeOp;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        View view = getActivity().getLayoutInflater().inflate(R.layout.passcode_activity, null);
        builder.setView(view);

        passcode = (EditFieldWithPrompt)view.findViewById(R.id.passcode);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        errorMessage = (TextView) view.findViewById(R.id.errorMessage);

        // The keyboard's Go action submits the same way as the continue button, but passes a null
        // view.
        passcode.setOnEditorActionListener(EditorInfo.IME_ACTION_GO, new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    continueButtonClicked(null);
                    return true;
                }
                return false;
            }
        });

        continueButton = (Button) view.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                continueButtonClicked(v);
            }
        });

        forgottenPasscodeButton = (Button) view.findViewById(R.id.forgotten_passcode_button);
        forgottenPasscodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Order here: hide the keypad, tell the listener, then clear the stack and start
                // sign-in.
                SoftKeyPadUtilities.hideKeypad(getActivity(), passcode);
                listener.forgottenPasscode();
                launchSignInActivity();
            }
        });

        // Once any attempt has been used, the remaining-attempts message replaces the stored text;
        // for example, a maximum of 5 with 3 left formats invalid_passcode with 3. Otherwise the
        // stored text is shown, and null hides the label.
        if (MAMClient.instance().numberOfSigninAttemptsLeft() != MAMClient.instance().maxNumberOfAttempts()) {
            showError(constructInvalidPasscodeMessage());
        } else {
            showError(errorMessageText);
        }

        // Create, but do not show, the dialog
        AlertDialog alertDialog = builder.create();
        // A tap outside must not close the dialog; set here, as onViewCreated does not run for a
        // dialog built without a content view.
        alertDialog.setCanceledOnTouchOutside(false);

        // Fresh LayoutParams replace the window's attributes; the dialog is pinned to the top
        // centre and pushed down by the action bar height so it sits below the bar.
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
        wl.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wl.y = getActivity().getActionBar().getHeight();
        window.setAttributes(wl);

        return alertDialog;
    }

    public void launchSignInActivity() {
        TaskStackManager.instance().clearStack();
        Intent forgottenIntent = new Intent(getActivity(), SignInActivity.class);
        forgottenIntent.putExtra("ERROR_FORGOTTEN_PASSCODE_STRING", getString(R.string.reset_passcode_hint_prompt));
        startActivity(forgottenIntent);
    }

    @Override  
    public void onResume() {
        // The keypad is raised and focus taken only when the field is empty; a field that already
        // holds digits keeps the keypad hidden.
        if (passcode.isEmpty()) {
            SoftKeyPadUtilities.showDialogKeyPad(getDialog());
            passcode.requestFocus();
        } else {
            SoftKeyPadUtilities.hideDialogKeyPad(getDialog());
            passcode.clearFocus();
        }
        super.onResume();
    }

    @Override  
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Passes null rather than the saved state to the superclass.
        super.onViewCreated(view, null);
        getDialog().setCanceledOnTouchOutside(false);
        SoftKeyPadUtilities.showDialogKeyPad(getDialog());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel (back press) hides the keypad and wipes the typed digits.
        SoftKeyPadUtilities.hideDialogKeyPad(getDialog());
        clearFields();
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancelling the pending operation here stops its success or error handler from running
        // against a closed dialog.
        if (passcodeOp != null) {
            // cancel the request
            passcodeOp.cancel();
            passcodeOp = null;
        }

        if (dismissListener != null) {
            dismissListener.passcodeDialogClosed();
        }

        // Re-enables the inputs so a dialog shown again does not stay locked.
        hideProgressBarAndEnableScreen();
        super.onDismiss(dialog);
    }

    public void registerListener(PasscodeDialogFragmentListener listener) {
        this.listener = listener;
    }

    public void registerDissmissListener(PasscodeDialogDismissListener listener) {
        this.dismissListener = listener;
    }

    public void unregisterDissmissListener() {
        this.dismissListener = null;
    }

    public void unregisterListener() {
        this.listener = null;
    }

    private boolean haveRegisteredListener() {
        return listener != null;
    }

    /**
     * The view argument is not read, so the Go action can pass null.
     */
    public void continueButtonClicked(View v) {
        continueButton.setFocusableInTouchMode(false);
        // Clears any earlier error before the new attempt is checked.
        showError("");

        // The length must equal NUMBER_OF_DIGITS exactly; if that were 4, "123" is rejected,
        // cleared and shaken, and no request is sent.
        if (passcode.isEmpty() || passcode.toString().length() != PasscodeSetupManager.NUMBER_OF_DIGITS) {

            showError(getActivity().getString(R.string.passcode_incomplete));
            clearFields();

            ((MobileAccountManagementActivity) getActivity()).shakeView(passcode);
        } else {
            // Locks the inputs so a second submit cannot start while a request is pending;
            // handleError or onDismiss unlock them.
            showProgressBarAndDisableScreen();

            // After handleError resets the screen, the field is shaken, refocused and the keypad
            // raised for another try.
            AppClientErrorHandler errorHandler = new AppClientErrorHandler() {
                @Override
                public void onAppClientError(final AppClientError error) {
                    handleError(error);
                    ((MobileAccountManagementActivity) getActivity()).shakeView(passcode);
                    passcode.requestFocus();
                    SoftKeyPadUtilities.showDialogKeyPad(getDialog());
                }
            };

            SuccessHandlers.OnSetPasscode successHandler = new SuccessHandlers.OnSetPasscode() {
                @Override
                public void onSuccess() {
                    // The dialog is not dismissed here; only the listener is told, with the digits
                    // still in the field.
                    passcodeOp = null;
                    if (haveRegisteredListener()) {
                        listener.passcodeEntered(passcode.toString());
                    }
                }
            };

            // The operation is kept so onDismiss can cancel it.
            passcodeOp = MAMClient.instance().setPasscode(getActivity().getApplication(), passcode.toString(), successHandler, errorHandler);
        }
    }

    private void showProgressBarAndDisableScreen() {
        progressBar.setVisibility(View.VISIBLE);
        passcode.setEnabled(false);
        continueButton.setEnabled(false);
        forgottenPasscodeButton.setEnabled(false);
    }

    private void hideProgressBarAndEnableScreen() {
        forgottenPasscodeButton.setEnabled(true);
        continueButton.setEnabled(true);
        passcode.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The text is always stored; if called before onCreateDialog has bound the label, it is only
     * shown later. A null or empty message hides the label.
     */
    public void showError(String message) {
        this.errorMessageText = message;

        if (this.errorMessage == null) {
            return;
        }

        this.errorMessage.setText(this.errorMessageText);
        int visibility = (this.errorMessageText == null || this.errorMessageText.length() == 0) ? View.GONE : View.VISIBLE;
        this.errorMessage.setVisibility(visibility);
    }

    /**
     * System errors log their throwable and server errors log their detail to Crashlytics. The
     * message defaults to system_error, becomes unable_to_complete_server_request for SYSTEM type,
     * or the remaining-attempts text for AUTHENTICATION. When zero attempts remain, the field is
     * not cleared, no message is shown, and passcodeBlocked is called instead.
     */
    public void handleError(AppClientError error) {
        if (error instanceof SystemError) {
            Crashlytics.logException(((SystemError) error).getThrowable());
        } else if (error instanceof ServerError) {
            Crashlytics.log(((ServerError) error).getServerErrorDetail());
        }
        passcodeOp = null;
        hideProgressBarAndEnableScreen();
        String errorMessage = this.getActivity().getString(R.string.system_error);
        AppClientError.TYPE type = error.getType();

        if (type == AppClientError.TYPE.SYSTEM) {
            errorMessage = getString(R.string.unable_to_complete_server_request);
        } else if (type == AppClientError.TYPE.AUTHENTICATION) {
            errorMessage = constructInvalidPasscodeMessage();
        }

        if (MAMClient.instance().numberOfSigninAttemptsLeft() == 0) {
            if (haveRegisteredListener()) {
                listener.passcodeBlocked();
            }
        } else {
            clearFields();
            showError(errorMessage);
        }
    }

    /**
     * Formats the invalid_passcode resource with the remaining attempt count, so a specifier such
     * as %d there becomes, for example, 2 when two attempts are left; the finally block closes the
     * Formatter even if formatting throws.
     */
    public String constructInvalidPasscodeMessage() {
        String errorMessage = this.getActivity().getString(R.string.invalid_passcode);
        Formatter formatter = new Formatter();
        try {
            errorMessage = formatter.format(errorMessage, MAMClient.instance().numberOfSigninAttemptsLeft()).toString();
        } finally {
            formatter.close();
        }
        return errorMessage;
    }

    /**
     * The dismiss listener is dropped first, so the onDismiss triggered by dismiss() does not call
     * passcodeDialogClosed.
     */
    public void handleSuccessAndUnregisterDismissListener() {
        unregisterDissmissListener();
        dismiss();
    }

    public void clearFields() {
        passcode.setText("");
    }

}
