/*
 * Base for top-up confirmation screens. After a passcode is entered, it hands off to a subclass
 * for either a new or a stored card, and it also provides the shared steps that follow payment.
 * When a payment needs 3-D Secure, performThreeDSecure opens the ThreeDSecure screen, and
 * onActivityResult then either queries the final status with the returned transaction reference or
 * shows a cancelled message. getTopupStatus asks MAMClient for that status, and
 * checkTopupStatusCodeAndFinishActivityOnSuccess turns the code into either a success dialog that
 * closes the screen or a failure message.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.macman.sdk.model.CardDetails;
import com.priverix.macman.sdk.model.CardPaymentResult;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.AnalyticsTrackerUtilities;
import com.priverix.mobileaccountmanagement.data.ThreeDSecureRequestData;
import com.priverix.mobileaccountmanagement.fragments.MessageDialogFragment;

public abstract class Confirmation extends MobileAccountManagementConfirmationActivity {

    /**
     * The card being charged. isNewCard reads its first name, so it must be set before
     * passcodeEntered runs.
     */
    protected CardDetails card_details;

    protected boolean isNewCard(){
        // A new card carries the card holder's first name.
        return card_details.getFirstName() != null && !card_details.getFirstName().isEmpty();
    }

    protected abstract void performTopupWithNewCard( String passcode );
    protected abstract void performTopupWithExistingCard( String passcode );

    @Override
    public void passcodeEntered(String passcode){
        // The parent handles the passcode first, and then the subclass performs the top-up chosen
        // by isNewCard.
        super.passcodeEntered(passcode);
        if( isNewCard() ) performTopupWithNewCard(passcode);
        else performTopupWithExistingCard(passcode);
    }


    @Override
    protected void protectScreenAndShowProgressIndicator(View rootView , boolean isWorking) {
        Button cancel_button = (Button)findViewById( R.id.cancel );
        cancel_button.setEnabled(!isWorking);

        Button confirm_button = (Button)findViewById( R.id.confirm );
        confirm_button.setEnabled(!isWorking);

        showProgressIndicator(isWorking);
    }


    protected void performThreeDSecure( CardPaymentResult paymentResult ){
        // The screen is unlocked before leaving, so its buttons work if the user returns without a
        // result.
        protectScreenAndShowProgressIndicator( null, false );
        ThreeDSecureRequestData requestData = new ThreeDSecureRequestData( paymentResult );
        Intent threeDSecureIntent = new Intent( Confirmation.this, ThreeDSecure.class );
        threeDSecureIntent.putExtra( ThreeDSecure.REQUEST_DATA, requestData );
        // The request code routes the 3-D Secure answer back to onActivityResult in this class.
        startActivityForResult( threeDSecureIntent, Topup.THREE_D_SECURE_REQUEST_CODE );
    }


    protected void showTopupCancelledMessage(){
        protectScreenAndShowProgressIndicator( null, false );
        showError( getString( R.string.topup_cancelled ) );
    }

    private void showError( String errorMessage ){
        TextView error_view = (TextView)findViewById( R.id.errorMessage );

        // An empty string hides the view, and any other text shows it. The text is set in both
        // cases.
        if( errorMessage.length() == 0 ) error_view.setVisibility( View.GONE );
        else error_view.setVisibility( View.VISIBLE );

        error_view.setText( errorMessage );

        // Scroll back to the top.
        View scroll_view = findViewById( R.id.scroll_view );
        scroll_view.scrollTo( 0, 0 );
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the 3-D Secure request code is handled here, and every other code goes to the
        // parent. Result codes other than OK and CANCELED leave the screen unchanged.
        if( requestCode == Topup.THREE_D_SECURE_REQUEST_CODE ){
            if( resultCode == Activity.RESULT_OK ){
                // The transaction reference returned by the 3-D Secure screen is read from the
                // TxnRef extra.
                String txn_ref = data.getStringExtra("TxnRef");
                getTopupStatus( txn_ref );
            }
            else if( resultCode == Activity.RESULT_CANCELED ){
                showTopupCancelledMessage();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    protected void getTopupStatus( String txn_ref ){
        // The screen stays locked until one of the callbacks below unlocks it.
        protectScreenAndShowProgressIndicator( null, true );

        MAMClient.instance().getTopupStatus(getApplication(), txn_ref, new SuccessHandlers.OnTopupComplete() {
            @Override
            public void onSuccess(CardPaymentResult paymentResult) {
                checkTopupStatusCodeAndFinishActivityOnSuccess(paymentResult.getTransactionStatus());
            }
        }, new AppClientErrorHandler() {
            @Override
            public void onAppClientError( AppClientError error ){

                // After an error the outcome of the payment is unknown. The dialog therefore says
                // the top-up may have failed, and closing it selects HomeActivity's first tab and
                // finishes this screen.
                MessageDialogFragment.MessageDialogDismissListener dismiss_listener = new MessageDialogFragment.MessageDialogDismissListener() {
                    @Override
                    public void dialogClosed() {
                        // Go back to the default tab
                        HomeActivity.actionBar.selectTab(HomeActivity.actionBar.getTabAt(0));
                        finish();
                    }
                };

                showMessageDialog(
                        getString(R.string.topup_may_have_failed),
                        getString(R.string.topup_dialog_title),
                        dismiss_listener
                );

                showError(getString( R.string.topup_may_have_failed ));
                protectScreenAndShowProgressIndicator( null, false );

                //log the error on the crash log.
                if (error instanceof SystemError){
                    SystemError systemError = (SystemError)error;
                    Crashlytics.logException(systemError.getThrowable());
                }else if (error instanceof ServerError){
                    ServerError serverError = (ServerError)error;
                    Crashlytics.log(serverError.getServerErrorDetail());
                }
            }
        });
    }

    protected void checkTopupStatusCodeAndFinishActivityOnSuccess(String statusCode){
        // Only the exact code "S" counts as success. Any other string, the empty string included,
        // is treated as a failed top-up.
        if (statusCode.equals("S")) {
            AnalyticsTrackerUtilities.trackEvent(mFirebaseAnalytics,"Transaction","Top up","Success");
            showMessageDialogAndFinishActivity(
                    getString( R.string.topup_was_successful ),
                    getString( R.string.topup_dialog_title )
            );
        }
        else {
            String errorMessage = getString(R.string.topup_has_failed);

            // On failure the screen stays open and unlocked, with both a dialog and the inline
            // error, so the user can try again.
            showMessageDialog(
                    errorMessage,
                    getString(R.string.topup_dialog_title));

            showError(errorMessage);

            protectScreenAndShowProgressIndicator( null, false );
        }
    }



}
