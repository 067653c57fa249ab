/*
 * Completes registration by having the user type a four-digit passcode twice across two rows of
 * single-digit fields. On sign-in, the passcode is set on the Credentials carried from step 3 and
 * sent through MAMClient, with this activity as both the success and the error handler. After a
 * successful registration it may clear the fingerprint passcode, then requests card holder
 * details, then accounts. It opens account selection when there is more than one account and home
 * otherwise, and any failure in that chain also goes home. Each pending request is kept in a field
 * so that onDestroy can cancel it.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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
import com.priverix.mobileaccountmanagement.Utilities.AnalyticsTrackerUtilities;
import com.priverix.mobileaccountmanagement.Utilities.FieldValidator;
import com.priverix.mobileaccountmanagement.Utilities.FingerprintPasscodeManager;
import com.priverix.mobileaccountmanagement.Utilities.PasscodeSetupManager;
import com.priverix.mobileaccountmanagement.Utilities.RegistrationErrorMessageFormatter;
import com.priverix.mobileaccountmanagement.Utilities.TaskStackManager;
import com.priverix.mobileaccountmanagement.listeners.ComplexDigitFieldListener;

public class RegisterStep4Activity extends RegisterCardHelpAndErrorDisplayingActivity implements SuccessHandlers.OnSignIn, AppClientErrorHandler {

    /**
     * Each row holds four digit fields that setUpView looks up; the loop there is bound to 4,
     * which matches these array sizes.
     */
    private EditText[] firstPasscodeRow = new EditText[4];
    private EditText[] secondPasscodeRow = new EditText[4];
    /**
     * This holds the registration request. The other two fields hold the follow-up requests made
     * after registration succeeds.
     */
    private AppClientOperation op;
    private AppClientOperation getCardHoldersDetailsOperation;
    private AppClientOperation fetchAccountsOperation;

    @Override
    protected void doBackgroundCheck() {
        // Do nothing
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_step_4_activity);

        findViewById(R.id.register_step_4_sign_in_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {

                        // Each row's fields are joined into one string by PasscodeSetupManager;
                        // both strings are validated before anything is sent.
                        final String firstPasscode = PasscodeSetupManager.getPasscodeString(firstPasscodeRow);
                        final String secondPasscode = PasscodeSetupManager.getPasscodeString(secondPasscodeRow);

                        if (allStep4FieldsComplete(firstPasscode, secondPasscode)) {
                            final Credentials regCredentials = getIntent().getExtras().getParcelable(
                                    "registration_credentials");
                            regCredentials.setNewPasscode(firstPasscode);

                            // This overload also disables every digit field, so the passcode
                            // cannot change while the request is running.
                            protectScreenAndShowProgressIndicator(true);
                            // The operation is kept so onDestroy can cancel it. This activity
                            // handles both success and errors.
                            op = MAMClient.instance().registerWithCredentials(getApplication(),
                                    regCredentials, RegisterStep4Activity.this, RegisterStep4Activity.this);
                        }
                    }
                });
        setUpView();
        setUpHelpLink();
    }

    /**
     * When show is true, this disables every child of both row layouts, and when it is false it
     * re-enables them; then it applies the base screen lock and progress indicator.
     */
    protected void protectScreenAndShowProgressIndicator(final boolean show) {

        final ViewGroup firstLayout = (ViewGroup) findViewById(R.id.register_step_4_passcode_first_row_layout);
        for (int i = 0; i < firstLayout.getChildCount(); ++i) {
            final View nextChild = firstLayout.getChildAt(i);
            nextChild.setEnabled(!show);
        }

        final ViewGroup secondLayout = (ViewGroup) findViewById(R.id.register_step_4_passcode_second_row_layout);
        for (int i = 0; i < secondLayout.getChildCount(); ++i) {
            final View nextChild = secondLayout.getChildAt(i);
            nextChild.setEnabled(!show);
        }

        protectScreenAndShowProgressIndicator(content_layout, show);
    }

    @Override
    protected void onResume() {
        super.onResume();
        protectScreenAndShowProgressIndicator(content_layout, false);
    }

    @Override
    public void onAppClientError(final AppClientError error) {
        if (error instanceof SystemError) {
            Crashlytics.logException(((SystemError)error).getThrowable());
        } else if (error instanceof ServerError) {
            Crashlytics.log(((ServerError) error).getServerErrorDetail());
        }

        AnalyticsTrackerUtilities.trackEvent(mFirebaseAnalytics, "Registration", "Register", "Failure");

        protectScreenAndShowProgressIndicator(false);
        final String errorMessage = RegistrationErrorMessageFormatter.getErrorMessage(error, this);
        displayErrorMessage(errorMessage);
        vibrate();
    }


    @Override
    public void onSuccess() {
        AnalyticsTrackerUtilities.trackEvent(mFirebaseAnalytics, "Registration", "Register", "Success");
        // The stored fingerprint passcode is cleared only when fingerprint is supported and a
        // passcode is already stored.
        if (FingerprintPasscodeManager.isFingerprintSupported(this)
                && FingerprintPasscodeManager.isPasscodeAvailable(this)) {
            // Clear the passcode stored for fingerprint sign-in
            FingerprintPasscodeManager.setPasscode(this, null);
        }
        // Both follow-up requests share this handler. Registration has already succeeded by this
        // point, so a failure here is logged and the user still goes home.
        final AppClientErrorHandler errorHandler = new AppClientErrorHandler() {
            @Override
            public void onAppClientError(final AppClientError error) {
                if (error instanceof SystemError) {
                    Crashlytics.logException(((SystemError)error).getThrowable());
                } else if (error instanceof ServerError) {
                    Crashlytics.log(((ServerError) error).getServerErrorDetail());
                }
                navigateToHomeActivity();
            }
        };
        // Accounts are only fetched after the card holder details call succeeds, and the details
        // themselves are not used here. Both operations are stored so onDestroy can cancel them.
        getCardHoldersDetailsOperation = MAMClient.instance().getCardHolderDetails(getApplication(),
                new SuccessHandlers.OnCardHolderDetails() {
                    @Override
                    public void onSuccess(final CardHolderPersonalDetails cardHolderDetails) {
                        // Accounts are requested only from inside the card holder details success
                        // callback, which makes the two calls run one after the other.
                        fetchAccountsOperation = MAMClient.instance().fetchAccounts(getApplication(),
                                new SuccessHandlers.OnFetchAccountsComplete() {

                                    @Override
                                    public void onSuccess(final GetAccountDetailResultV6Impl accountDetailResult) {
                                        // For example, two accounts lead to account selection,
                                        // while one account, or none, leads to home.
                                        if (accountDetailResult.getAccounts().size() > 1) {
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
     * The tracked task stack is cleared and home is started with CLEAR_TOP; finish() then removes
     * this activity from the back stack.
     */
    private void navigateToHomeActivity() {
        showProgressIndicator(false);

        TaskStackManager.instance().clearStack();
        final Intent homeIntent = new Intent(RegisterStep4Activity.this, HomeActivity.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
        finish();
    }

    /**
     * This follows the same steps as navigateToHomeActivity, but the target is
     * SelectAccountActivity.
     */
    private void navigateToSelectAccountActivity() {
        showProgressIndicator(false);

        TaskStackManager.instance().clearStack();
        final Intent selectAccountsIntent = new Intent(this,
                SelectAccountActivity.class);
        selectAccountsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(selectAccountsIntent);
        finish();
    }

    @Override
    protected void onDestroy() {

        // Each operation is null until its request starts. Any request still pending is cancelled
        // when the screen is destroyed, so one that runs while the screen is paused still
        // navigates on.
        if (null != op) {
            op.cancel();
        }

        if (null != fetchAccountsOperation){
            fetchAccountsOperation.cancel();
        }

        if (null != getCardHoldersDetailsOperation) {
            getCardHoldersDetailsOperation.cancel();
        }

        super.onDestroy();
    }

    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The progress_with_no_refresh menu is inflated on top of whatever the base class adds.
		getMenuInflater().inflate(R.menu.progress_with_no_refresh, menu);
		return true;
	}

    private boolean allStep4FieldsComplete(final String firstPasscode, final String secondPasscode) {
        return validatePasscode(firstPasscode, secondPasscode);
    }

    /**
     * Only the first row's length is tested; the second row is checked through the match test
     * alone. For example, "1234" and "1243" give passcodes_do_not_match, while "12" gives
     * complete_all_fields whatever the second row holds.
     */
    private boolean validatePasscode(final String firstPasscode, final String secondPasscode) {
        if (FieldValidator.validatePasscodeLength(firstPasscode)) {
            if (FieldValidator.validatePasscodesMatch(firstPasscode, secondPasscode)) {
                return true;
            } else {
                displayErrorMessage(getString(R.string.passcodes_do_not_match));
            }
        } else {
            displayErrorMessage(getString(R.string.complete_all_fields));
        }
        return false;
    }

    private void setUpView() {
        firstPasscodeRow[0] = (EditText) findViewById(R.id.register_step_4_passcode_first_row_0);
        firstPasscodeRow[1] = (EditText) findViewById(R.id.register_step_4_passcode_first_row_1);
        firstPasscodeRow[2] = (EditText) findViewById(R.id.register_step_4_passcode_first_row_2);
        firstPasscodeRow[3] = (EditText) findViewById(R.id.register_step_4_passcode_first_row_3);

        secondPasscodeRow[0] = (EditText) findViewById(R.id.register_step_4_passcode_second_row_0);
        secondPasscodeRow[1] = (EditText) findViewById(R.id.register_step_4_passcode_second_row_1);
        secondPasscodeRow[2] = (EditText) findViewById(R.id.register_step_4_passcode_second_row_2);
        secondPasscodeRow[3] = (EditText) findViewById(R.id.register_step_4_passcode_second_row_3);

        // The two rows are linked into one chain of eight fields. The last field of the first row
        // moves on to the first field of the second row, the first field of the second row moves
        // back to the last field of the first row, and the last field of the second row has no
        // next field.
        for (int i=0; i<4; i++){

            // The next field from PasscodeSetupManager is replaced for the last position so that
            // typing continues into the second row.
            EditText nextField = PasscodeSetupManager.getNextPasscodeField(i, firstPasscodeRow);
            if (i==firstPasscodeRow.length -1){
                nextField = secondPasscodeRow[0];
            }
            PasscodeSetupManager.setupPasscodeField(firstPasscodeRow[i]);
            ComplexDigitFieldListener listener = new ComplexDigitFieldListener(firstPasscodeRow[i],
                    PasscodeSetupManager.getPreviousPasscodeField(i, firstPasscodeRow), nextField,
                    RegisterStep4Activity.this, firstPasscodeRow, secondPasscodeRow,
                    RegisterStep4Activity.this);
            firstPasscodeRow[i].setOnKeyListener(listener);
            firstPasscodeRow[i].addTextChangedListener(listener);

            nextField = PasscodeSetupManager.getNextPasscodeField(i, secondPasscodeRow);
            if (i==secondPasscodeRow.length -1){
                nextField = null;
            }
            PasscodeSetupManager.setupPasscodeField(secondPasscodeRow[i]);
            EditText previousField = null;
            if(i==0){
                previousField = firstPasscodeRow[firstPasscodeRow.length - 1];
            } else {
                previousField = PasscodeSetupManager.getPreviousPasscodeField(i, secondPasscodeRow);
            }
            listener = new ComplexDigitFieldListener(secondPasscodeRow[i],
                    previousField, nextField,
                    RegisterStep4Activity.this, firstPasscodeRow, secondPasscodeRow,
                    RegisterStep4Activity.this);
            secondPasscodeRow[i].setOnKeyListener(listener);
            secondPasscodeRow[i].addTextChangedListener(listener);
        }
    }

    /**
     * Each row is replaced by the array that clearPasscodeDigits returns, which resets both rows.
     */
    public void clearPasscodeFields(){
        if(firstPasscodeRow != null){
            firstPasscodeRow = PasscodeSetupManager.clearPasscodeDigits(firstPasscodeRow);
        }
        if(secondPasscodeRow != null){
            secondPasscodeRow = PasscodeSetupManager.clearPasscodeDigits(secondPasscodeRow);
        }
    }
}
