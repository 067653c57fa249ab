/*
 * Sign-in screen that collects a username, password, memorable date and a passcode entered twice,
 * checks them with a FieldValidator, then calls MAMClient.signInWithCredentials with this activity
 * as both success and error handler. On success it chains a card-holder-details request and then
 * an accounts request, and opens account selection when there is more than one account, or the
 * home screen otherwise. On failure it rebuilds the layout through setup(), puts back the entered
 * text and shows a message. The three operation fields hold the pending requests so that onPause
 * can cancel them.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.macman.sdk.impl.model.GetAccountDetailResultV6Impl;
import com.priverix.macman.sdk.model.CardHolderPersonalDetails;
import com.priverix.macman.sdk.model.Credentials;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.FieldValidator;
import com.priverix.mobileaccountmanagement.Utilities.FingerprintPasscodeManager;
import com.priverix.mobileaccountmanagement.Utilities.SoftKeyPadUtilities;
import com.priverix.mobileaccountmanagement.Utilities.TaskStackManager;
import com.priverix.mobileaccountmanagement.customcontrols.DateFieldWithPrompt;
import com.priverix.mobileaccountmanagement.customcontrols.EditFieldWithPrompt;
import com.priverix.mobileaccountmanagement.customcontrols.PasswordEditField;
import com.priverix.mobileaccountmanagement.interfaces.ValidatableField;

/**
 * It presents a very simple form for entering the
 * fields needed to sign in to the service.
 */
public class SignInActivity extends MobileAccountManagementActivity implements SuccessHandlers.OnSignIn, AppClientErrorHandler {

    /**
     * Intent extra keys; when one is present at launch, setup shows its string value as the top
     * error message, and the forgotten-passcode key is checked first, so if both are present only
     * its message appears.
     */
    public static final String ERROR_FORGOTTEN_PASSCODE_STRING = "ERROR_FORGOTTEN_PASSCODE_STRING";
    public static final String ERROR_PASSCODE_BLOCKED_STRING = "ERROR_PASSCODE_BLOCKED_STRING";

    /**
     * The two passcode entries must match; they are validated together by
     * passcodeFieldToBeValidated, not added to the validator one by one.
     */
    private EditFieldWithPrompt passcode;
    private EditFieldWithPrompt secondPasscode;

    private EditFieldWithPrompt username;
    private PasswordEditField password;
    private DateFieldWithPrompt memorableDate;

    /**
     * Started only after sign-in succeeds, inside onSuccess, and kept so onPause can cancel it.
     */
    private AppClientOperation getCardHoldersDetailsOperation;
    private AppClientOperation fetchAccountsOperation;
    /**
     * The sign-in request itself, set in onClickSignInButton.
     */
    private AppClientOperation op;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup is also run again from onAppClientError to rebuild the whole screen.
        setup();
    }

    private void setup() {
        // Replacing the content view creates new field views, so every reference, error view and
        // listener below is bound again; a caller that wants to keep typed text must read it
        // before calling setup.
        setContentView(R.layout.signin_activity);

        username = (EditFieldWithPrompt) findViewById(R.id.username);
        username.setFragmentManager(getFragmentManager());
        username.setValidationErrorMessage(getString(R.string.username_is_invalid));
        // Aligns the username prompt label to the start edge.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.START;
        ((TextView)username.findViewById(R.id.prompt)).setLayoutParams(layoutParams);

        password = (PasswordEditField) findViewById(R.id.password);
        password.setValidationErrorMessage(getString(R.string.password_is_invalid));
        password.setFragmentManager(getFragmentManager());

        memorableDate = (DateFieldWithPrompt) findViewById(R.id.memorableDate);
        memorableDate.setValidationErrorMessage(getString(R.string.memorable_date_is_incomplete));
        memorableDate.setFragmentManager(getFragmentManager());

        passcode = (EditFieldWithPrompt) findViewById(R.id.passcode);
        passcode.setFragmentManager(getFragmentManager());

        secondPasscode = (EditFieldWithPrompt) findViewById(R.id.second_passcode);
        secondPasscode.setFragmentManager(getFragmentManager());

        setupNextFocusFields();

        TextView helpLink = (TextView) findViewById(R.id.signin_buttonHelp);
        helpLink.setText(Html.fromHtml(getString(R.string.signInHelp)));

        if (getIntent().hasExtra(SignInActivity.ERROR_FORGOTTEN_PASSCODE_STRING)) {
            String message = getIntent().getStringExtra(SignInActivity.ERROR_FORGOTTEN_PASSCODE_STRING);
            showError(message);
        } else if (getIntent().hasExtra(SignInActivity.ERROR_PASSCODE_BLOCKED_STRING)) {
            String message = getIntent().getStringExtra(SignInActivity.ERROR_PASSCODE_BLOCKED_STRING);
            showError(message);
        }

        username.setErrorView((TextView) findViewById(R.id.userNameErrorMessage));
        password.setErrorView((TextView) findViewById(R.id.passwordErrorMessage));
        memorableDate.setErrorView((TextView) findViewById(R.id.dateErrorMessage));
        // The combined passcode check reports into the passcode error view; this works at first
        // setup because the anonymous field is created as an instance initializer, before onCreate
        // runs.
        passcodeFieldToBeValidated.setErrorView((TextView) findViewById(R.id.passcodeErrorMessage));

        // The fields of an earlier layout are not validated again.
        fieldValidator = new FieldValidator();
        // Four entries, with the passcode pair counted as one.
        fieldValidator.add(username);
        fieldValidator.add(password);
        fieldValidator.add(memorableDate);
        fieldValidator.add(passcodeFieldToBeValidated);

        findViewById(R.id.signin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSignInButton(view);
            }
        });
        helpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSignInHelp(view);
            }
        });
    }

    /**
     * Builds the keyboard focus chain username, password, first part of the memorable date,
     * passcode, second passcode, sign-in button, with left and right moves mostly sent the same
     * way as forward.
     */
    private void setupNextFocusFields() {
        username.setNextFocusDownId(password.getId());
        username.setNextFocusForwardId(password.getId());
        username.setNextFocusRightId(password.getId());
        username.setNextFocusLeftId(password.getId());

        password.setNextFocusDownId(memorableDate.getFirstFocusId());
        password.setNextFocusForwardId(memorableDate.getFirstFocusId());
        password.setNextFocusRightId(memorableDate.getFirstFocusId());
        password.setNextFocusLeftId(memorableDate.getFirstFocusId());
        password.setNextFocusUpId(username.getId());

        memorableDate.setNextFocusDownId(passcode.getId());
        memorableDate.setNextFocusUpId(password.getId());
        // The last inner view of the date control is wired separately, because focus leaves the
        // control from that child rather than from the container.
        this.findViewById(memorableDate.getLastFocusId()).setNextFocusDownId(passcode.getId());
        this.findViewById(memorableDate.getLastFocusId()).setNextFocusForwardId(passcode.getId());
        this.findViewById(memorableDate.getLastFocusId()).setNextFocusRightId(passcode.getId());
        memorableDate.setNextFocusRightId(passcode);

        passcode.setNextFocusDownId(secondPasscode.getId());
        passcode.setNextFocusForwardId(secondPasscode.getId());
        passcode.setNextFocusRightId(secondPasscode.getId());
        passcode.setNextFocusLeftId(secondPasscode.getId());

        secondPasscode.setNextFocusDownId(R.id.signin_button);
        secondPasscode.setNextFocusForwardId(R.id.signin_button);
        secondPasscode.setNextFocusRightId(R.id.signin_button);
        secondPasscode.setNextFocusLeftId(R.id.signin_button);

        // Starts input on the username field.
        username.requestFocus();
    }

    @Override
    protected void onPause() {
        // Each request field stays null until its step has started, so each one is checked before
        // it is cancelled.
        if (op != null) {
            op.cancel();
        }
        if (fetchAccountsOperation != null) {
            fetchAccountsOperation.cancel();
        }
        if (getCardHoldersDetailsOperation != null) {
            getCardHoldersDetailsOperation.cancel();
        }
        super.onPause();
    }

    /**
     * Left empty, as on the other screens before sign-in: there is no session to lock yet.
     */
    @Override
    protected void doBackgroundCheck() {
    }

    /**
     * When already signed in, back goes to MainActivity and closes this screen; otherwise
     * System.exit(0) ends the whole process.
     */
    @Override
    public void onBackPressed() {
        if (MAMClient.instance().isSignedIn()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            System.exit(0);
        }
    }

    /**
     * Empties and hides the top message and the four per-field messages before a new attempt.
     */
    private void clearError() {
        setText((TextView) findViewById(R.id.errorMessage), "");
        setText((TextView) findViewById(R.id.userNameErrorMessage), "");
        setText((TextView) findViewById(R.id.passwordErrorMessage), "");
        setText((TextView) findViewById(R.id.dateErrorMessage), "");
        setText((TextView) findViewById(R.id.passcodeErrorMessage), "");
    }

    /**
     * Null or empty text sets the view to GONE, so an empty message takes no space in the layout.
     */
    private void setText(TextView textView, String text) {
        textView.setText(text);
        boolean isMissing = text == null || text.length() == 0;
        textView.setVisibility(isMissing ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the credentials from the current text of the four fields but sends them only if every
     * validator entry passes.
     */
    public void onClickSignInButton(View view) {
        clearError();

        // Passed to validate; this method does not read it afterwards.
        final StringBuffer errorMessage = new StringBuffer();

        final Credentials credentials = new Credentials(username.toString(), password.toString(), memorableDate.toString(), passcode.toString());

        boolean valid = fieldValidator.validate(errorMessage);

        if (valid) {
            protectScreenAndShowProgressIndicator(content_layout, true);
            // This activity receives the result through onSuccess or onAppClientError; op is kept
            // for cancelling.
            op = MAMClient.instance().signInWithCredentials(getApplication(), credentials, this, this);
        } else {
            // Both passcode entries are wiped on any failed check, even when only another field
            // failed; then focus moves to the first failed field and the keypad is hidden.
            passcode.setText("");
            secondPasscode.setText("");
            fieldValidator.getFirstFailedField().requestFocusToFailedField();
            SoftKeyPadUtilities.hideKeypad(this, getCurrentFocus());
        }
    }

    /**
     * Makes the two passcode entries act as one validator entry: validate builds the message, and
     * validationErrorMessage writes it into the error view and returns it.
     */
    private ValidatableField passcodeFieldToBeValidated = new ValidatableField() {
        private TextView view;
        // Rebuilt on each validate, so an old message never carries over.
        StringBuffer errorMessage;

        @Override
        public void requestFocusToFailedField() {
            passcode.requestFocusToFailedField();
        }

        // Ignored; the messages come from string resources inside validate.
        @Override
        public void setValidationErrorMessage(String errorMessage) {
        }

        @Override
        public boolean validate() {
            errorMessage = new StringBuffer();
            // Complexity is checked first by Credentials.isPassCodeValid; when it fails, the
            // fields are shaken but kept and the match test below is skipped.
            if (!Credentials.isPassCodeValid(passcode.toString())){
                errorMessage.append(getString(R.string.passcode_error_should_be_complicated));
                errorMessage.append("\r\n");
                shakeView(passcode);
                shakeView(secondPasscode);
            }else if (!passcode.toString().equals(secondPasscode.toString()) || passcode.toString().length() != 4){
                if (passcode.toString().length() == 4) {
                    errorMessage.append(getString(R.string.passcodes_do_not_match));
                } else {
                    errorMessage.append(getString(R.string.passcode_incorrect));
                }
                secondPasscode.setText("");
                passcode.setText("");
                shakeView(passcode);
                shakeView(secondPasscode);
            }
            // Valid only when neither branch appended text.
            return errorMessage.length() == 0;
        }

        @Override
        public void setErrorView(TextView view) {
            this.view = view;
        }

        // Relies on setErrorView and validate having run first, since view and errorMessage both
        // start unset.
        @Override
        public String validationErrorMessage() {
            view.setText(errorMessage.toString());
            view.setVisibility(View.VISIBLE);
            return errorMessage.toString();
        }
    };

    /**
     * Opens TermsAndConditionsActivity on the help URL from the application properties; the title
     * is passed as a string resource id, not as text.
     */
    public void onClickSignInHelp(View view) {
        Intent intent = new Intent(getApplicationContext(), TermsAndConditionsActivity.class);

        intent.putExtra("URL", getApplicationProperties().help);
        intent.putExtra("TITLE", R.string.action_help);

        startActivity(intent);
    }

    /**
     * Errors are logged to Crashlytics and the screen is unlocked before the message is chosen.
     */
    @Override
    public void onAppClientError(AppClientError appClientError) {

        if (appClientError instanceof SystemError) {
            Crashlytics.logException(((SystemError) appClientError).getThrowable());
        } else if (appClientError instanceof ServerError) {
            Crashlytics.log(((ServerError) appClientError).getServerErrorDetail());
        }

        protectScreenAndShowProgressIndicator(content_layout, false);
        String message = getString(R.string.signin_failed);

        // The default is signin_failed; a SYSTEM error or a server status of 500 gives
        // unable_to_complete_server_request. For example, a server error with status 401 keeps
        // signin_failed.
        AppClientError.TYPE errorType = appClientError.getType();
        if (errorType == AppClientError.TYPE.SYSTEM) {
            message = getString(R.string.unable_to_complete_server_request);
        } else if (errorType == AppClientError.TYPE.SERVER){
            ServerError serverError = (ServerError) appClientError;
            if (serverError.getStatusCode() == 500){
                message = getString(R.string.unable_to_complete_server_request);
            }
        }

        // Read before setup, because setup replaces these views with new empty ones.
        String enteredUsername = username.toString();
        String enteredPassword = password.toString();
        String enteredPasscode = passcode.toString();

        setup();

        username.setText(enteredUsername);
        password.setText(enteredPassword);
        passcode.setText(enteredPasscode);
        // The second entry gets the same value, so the pair passes the match check on retry; the
        // memorable date is not restored.
        secondPasscode.setText(enteredPasscode);

        // Shown after setup so it lands in the new layout's message view.
        showError(message);
        vibrate();
    }

    private void showError(String message) {
        TextView errorTextView = (TextView) findViewById(R.id.errorMessage);
        errorTextView.setText(message);
        boolean isMissing = message == null || message.length() == 0;
        errorTextView.setVisibility(isMissing ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void protectScreenAndShowProgressIndicator(View contentLayout, boolean lockScreen) {
        super.protectScreenAndShowProgressIndicator(contentLayout, lockScreen);
        // Disables the memorable date control while the screen is locked and enables it again on
        // unlock.
        memorableDate.setEnabled(!lockScreen);
    }

    @Override
    public void onSuccess() {

        // The stored fingerprint passcode is set to null only when the device supports fingerprint
        // and a passcode is stored.
        if (FingerprintPasscodeManager.isFingerprintSupported(this)
                && FingerprintPasscodeManager.isPasscodeAvailable(this)) {
            FingerprintPasscodeManager.setPasscode(this, null);
        }

        // Shared by both follow-up requests; any failure is logged and still leads home, because
        // sign-in itself has already succeeded.
        final AppClientErrorHandler errorHandler = new AppClientErrorHandler() {
            @Override
            public void onAppClientError(AppClientError appClientError) {
                if (appClientError instanceof SystemError) {
                    Crashlytics.logException(((SystemError) appClientError).getThrowable());
                } else if (appClientError instanceof ServerError) {
                    Crashlytics.log(((ServerError) appClientError).getServerErrorDetail());
                }
                navigateToHomeActivity();
            }
        };

        // The accounts request starts only inside the details callback, so the two run one after
        // the other; the returned details are not used here.
        getCardHoldersDetailsOperation = MAMClient.instance()
                .getCardHolderDetails(getApplication(), new SuccessHandlers.OnCardHolderDetails() {
                    @Override
                    public void onSuccess(CardHolderPersonalDetails cardHolderPersonalDetails) {

                        fetchAccountsOperation = MAMClient.instance()
                                .fetchAccounts(getApplication(), new SuccessHandlers.OnFetchAccountsComplete() {
                                    @Override
                                    public void onSuccess(GetAccountDetailResultV6Impl getAccountDetailResult) {
                                        // More than one account opens account selection; zero or
                                        // one goes straight home.
                                        if (getAccountDetailResult.getAccounts().size() > 1) {
                                            navigateToSelectAccountActivity();
                                        } else {
                                            navigateToHomeActivity();
                                        }
                                    }
                                }, errorHandler);
                    }
                }, errorHandler);
    }

    /**
     * Hides progress, clears TaskStackManager's stack, starts the target with
     * FLAG_ACTIVITY_CLEAR_TOP and closes this screen.
     */
    private void navigateToHomeActivity() {
        showProgressIndicator(false);
        TaskStackManager.instance().clearStack();

        Intent intent = new Intent(SignInActivity.this, HomeActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    private void navigateToSelectAccountActivity() {
        showProgressIndicator(false);

        TaskStackManager.instance().clearStack();
        Intent intent = new Intent(SignInActivity.this, SelectAccountActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    @Override
    public void forgottenPasscode() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Uses the progress_with_no_refresh menu resource.
        getMenuInflater().inflate(R.menu.progress_with_no_refresh, menu);

        return true;
    }

}
