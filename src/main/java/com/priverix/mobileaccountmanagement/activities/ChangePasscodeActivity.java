/*
 * Lets the user replace a four-digit passcode. Three fields are checked on the device first, and
 * then the old and new values go to MAMClient.changePasscode as one asynchronous operation. While
 * that operation runs, the screen is locked and both buttons are disabled. The operation handle is
 * kept in passcodeOp so that onPause can cancel it and onResume can unlock a screen whose
 * cancelled request will never answer. Success clears a passcode stored for fingerprint use and
 * closes with a message. Failure goes through handleError, which clears the fields and either
 * shows a message or calls displaySignInActivityWhenPasscodeIsBlocked once no sign-in attempts
 * remain.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.macman.sdk.model.Credentials;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.FingerprintPasscodeManager;
import com.priverix.mobileaccountmanagement.customcontrols.EditFieldWithPrompt;

import java.util.Formatter;

public class ChangePasscodeActivity extends MobileAccountManagementActivity {

    private Button continueButton;
    private Button cancelButton;

    private EditFieldWithPrompt oldPasscode;
    private EditFieldWithPrompt newPasscode;
    private EditFieldWithPrompt confirmNewPasscode;

    /**
     * Handle of the change request last sent. onPause cancels it when set, and handleError and
     * onResume set it back to null.
     */
    private AppClientOperation passcodeOp;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.change_passcode_activity );

        oldPasscode = (EditFieldWithPrompt)findViewById( R.id.old_passcode );
        newPasscode = (EditFieldWithPrompt)findViewById( R.id.new_passcode );
        confirmNewPasscode = (EditFieldWithPrompt)findViewById( R.id.confirm_new_passcode );

        // Pressing the GO key in the confirmation field submits the form as if Continue were
        // tapped. Any other action returns false, so the default handling still runs.
        confirmNewPasscode.setOnEditorActionListener(EditorInfo.IME_ACTION_GO , new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // Passing null is harmless because onClickContinueButton never reads its view
                    // argument.
                    onClickContinueButton(null);
                    return true;
                }
                return false;
            }
        });

        continueButton = (Button)findViewById( R.id.continue_button );
        cancelButton = (Button)findViewById( R.id.cancel_button );

    }



    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        super.optionsMenu = menu;
        getMenuInflater().inflate( R.menu.progress_with_no_refresh, menu );
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any error left over from before the pause, since showError hides the view for an
        // empty string.
        showError( "" );
        // A change cancelled by onPause never answers, so the screen is unlocked to send it again.
        if( passcodeOp != null && passcodeOp.isCancelled() ){
            passcodeOp = null;
            protectScreenAndShowProgressIndicator( findViewById( R.id.content_layout ), false );
        }

    }

    @Override
    protected void onPause(){
        // The request is cancelled before super.onPause. onResume then checks isCancelled to know
        // that no callback will unlock the screen.
        if( passcodeOp != null ) passcodeOp.cancel();
        super.onPause();
    }



    // UI Event handlers


    public void onClickContinueButton( View v ){

        String errorMessage;
        // allFieldsFull needs exactly four characters in every field. A shorter or longer entry
        // therefore gets the complete-all-fields message and never reaches the validity checks.
        if( allFieldsFull() ){
            if( newPasscode.toString().equals(confirmNewPasscode.toString())
                    && Credentials.isPassCodeValid(newPasscode.toString()) ) {
                sendChangePasscodeRequest();
                // The empty message hides the error view once the request is on its way.
                errorMessage = "";
            }
            else {
                // The strength check runs first. A weak new passcode that also differs from its
                // confirmation therefore reports the strength message, and the mismatch message
                // appears only when the new passcode is valid.
                if(!Credentials.isPassCodeValid(newPasscode.toString())) {
                    errorMessage = getString(R.string.passcode_error_should_be_complicated);
                    shakeView(newPasscode);
                    shakeView(confirmNewPasscode);
                } else {
                    errorMessage = getString(R.string.new_confirm_passcode_do_not_match);
                    shakeView(newPasscode);
                    shakeView(confirmNewPasscode);
                }
                // All three fields are emptied, the old passcode included, so the user starts the
                // form again.
                newPasscode.setText("");
                confirmNewPasscode.setText("");
                oldPasscode.setText("");
            }
        }
        else {
            errorMessage = getString( R.string.complete_all_fields );
            shakeView(oldPasscode);
            shakeView(newPasscode);
            shakeView(confirmNewPasscode);
        }

        showError( errorMessage );
    }


    private void sendChangePasscodeRequest(){
        // The screen is locked and both buttons disabled before sending, so a second tap cannot
        // send a duplicate request.
        protectScreenAndShowProgressIndicator( findViewById( R.id.content_layout ), true );

        passcodeOp = MAMClient.instance().changePasscode(
                getApplication(),
                oldPasscode.toString(),
                newPasscode.toString(),
                new SuccessHandlers.OnChangePasscode() {
                    @Override
                    public void onSuccess() {
                        // A passcode stored for fingerprint sign-in would still hold the old
                        // value, so it is set to null when fingerprint is supported and a passcode
                        // is stored.
                        if(FingerprintPasscodeManager.isFingerprintSupported(ChangePasscodeActivity.this)
                            && FingerprintPasscodeManager.isPasscodeAvailable(ChangePasscodeActivity.this) ) {
                            FingerprintPasscodeManager.setPasscode(ChangePasscodeActivity.this, null);
                        }
                        protectScreenAndShowProgressIndicator( findViewById( R.id.content_layout ), false );
                        showMessageDialogAndFinishActivity(
                                getString( R.string.change_passcode_successful ),
                                getString( R.string.change_passcode_activity_label )
                        );
                    }
                }, new AppClientErrorHandler() {
                    @Override
                    public void onAppClientError(AppClientError error) {
                        // The screen is unlocked before handleError runs, so the cleared fields
                        // and the message are usable again.
                        protectScreenAndShowProgressIndicator(
                                findViewById(R.id.content_layout), false);
                        handleError(error);
                        shakeView(oldPasscode);
                        shakeView(newPasscode);
                        shakeView(confirmNewPasscode);
                    }
                });
    }


    @Override
    protected void protectScreenAndShowProgressIndicator( View rootView, boolean isWorking ){
        super.protectScreenAndShowProgressIndicator( rootView, isWorking );
        continueButton.setEnabled( !isWorking );
        cancelButton.setEnabled( !isWorking );
    }


    /**
     * Picks a message by error type, logs details to Crashlytics, and then either blocks or resets
     * the form. Types other than SYSTEM and AUTHENTICATION keep the generic server message.
     */
    public void handleError( AppClientError error ){
        passcodeOp = null;

        String errorMessage = getString( R.string.unable_to_complete_server_request );
        final AppClientError.TYPE errorType = error.getType();
        if (errorType == AppClientError.TYPE.SYSTEM) {
            errorMessage = getString( R.string.unable_to_complete_server_request );
        } else if ( errorType == AppClientError.TYPE.AUTHENTICATION ){
            errorMessage = getString( R.string.invalid_passcode );
            // The invalid_passcode string is used as a format pattern that takes the remaining
            // sign-in attempts. For example, with 2 attempts left, 2 is written into the message.
            // The Formatter is closed in finally even if formatting throws.
            Formatter message_formatter = new Formatter();
            try {
                errorMessage = message_formatter.format( errorMessage, MAMClient.instance().numberOfSigninAttemptsLeft() ).toString();
            }
            finally {
                message_formatter.close();
            }
        }

        //log the error on the crash log.
        if (error instanceof SystemError){
            SystemError systemError = (SystemError)error;
            Crashlytics.logException(systemError.getThrowable());
        }else if (error instanceof ServerError){
            ServerError serverError = (ServerError)error;
            Crashlytics.log(serverError.getServerErrorDetail());
        }

        // Check if we have any signin attempts left.
        if( MAMClient.instance().numberOfSigninAttemptsLeft() == 0 ){
            displaySignInActivityWhenPasscodeIsBlocked();
        }
        else {
            newPasscode.setText("");
            confirmNewPasscode.setText("");
            oldPasscode.setText("");
            showError( errorMessage );
        }
    }


    /**
     * An empty message sets the view to GONE, so it takes no layout space. Any other text makes
     * the view visible.
     */
    private void showError( String errorMessage ){
        TextView errorTextView = (TextView)findViewById( R.id.errorMessage );
        errorTextView.setText( errorMessage );
        if( errorMessage.isEmpty() ){
            errorTextView.setVisibility( View.GONE );
        }
        else {
            errorTextView.setVisibility( View.VISIBLE );
        }
    }


    /**
     * Each field's toString is used as its entered text, and only its character count is checked.
     */
    private boolean allFieldsFull(){
        return oldPasscode.toString().length() == 4 && newPasscode.toString().length() == 4 &&
                confirmNewPasscode.toString().length() == 4;
    }


    public void onClickCancelButton( View v ){
        // The cancel button is disabled during a request, so it cannot abandon a change that is
        // still pending.
        finish();
    }


    @Override
    protected void storeMainLayoutView(){
        // The same content_layout view is the one locked while a request runs.
        content_layout = findViewById( R.id.content_layout );
    }
}
