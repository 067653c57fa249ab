/*
 * Shows a stored card passed in as JSON and deletes it after the user enters the passcode.
 * onCreate parses the CARD_DETAILS extra into a StoredCard and fills the nickname, masked number,
 * expiry and card type fields. Continue opens the passcode dialog, and an accepted passcode calls
 * MAMClient.deleteStoredCard, naming the card by its shown nickname. The activity is itself both
 * the success and the error handler for that call, and both callbacks work on the shared
 * passcodeDialog. Success sets RESULT_OK before finishing, and cancel sets RESULT_CANCELED.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.StoredCard;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.customcontrols.CardNumberInformationField;
import com.priverix.mobileaccountmanagement.customcontrols.TextInformationField;
import com.priverix.mobileaccountmanagement.data.CardType;
import com.priverix.mobileaccountmanagement.data.CardTypesAllowed;
import com.priverix.mobileaccountmanagement.fragments.PasscodeDialogFragment;

import java.util.List;

public class DeleteCardActivity extends MobileAccountManagementActivity
    implements PasscodeDialogFragment.PasscodeDialogFragmentListener, PasscodeDialogFragment.PasscodeDialogDismissListener,
        AppClientErrorHandler, SuccessHandlers.OnDeleteStoredCardComplete {

    private TextInformationField nickname;

    /**
     * Extra key under which the caller passes the card as a JSON string.
     */
    public final static String CARD_DETAILS="cardDetails";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.delete_card_activity );

        nickname = (TextInformationField)findViewById( R.id.old_card_nickname );
        //getting the card details
        if(getIntent().hasExtra(CARD_DETAILS)) {
            // The SDK's CustomObjectMapper decodes the JSON string into a StoredCard.
            ObjectMapper objectMapper = new CustomObjectMapper();
            StoredCard card = null;
            try
            {
                card = objectMapper.readValue(this.getIntent().getExtras().getString(CARD_DETAILS), StoredCard.class);
                nickname.setInformation(card.getNickname());
                TextInformationField cardPan_info_field = (TextInformationField) findViewById(R.id.masked_card_pan);
                cardPan_info_field.setInformation(CardNumberInformationField.maskCardPan(card.getPanDigits()));
                TextInformationField expiryDate_info_field = (TextInformationField) findViewById(R.id.expiry_date);
                // The first two characters are split from the rest with a slash, so "0925" shows
                // as "09/25".
                String expiryDate =  card.getExpiryDate().substring(0,2)+"/"+ card.getExpiryDate().substring(2);
                expiryDate_info_field.setInformation(expiryDate);

                TextInformationField cardType_info_field = (TextInformationField) findViewById(R.id.card_type);
                String card_type = getCapitalisedCardType(card.getCardType());
                cardType_info_field.setInformation(card_type);
            }
            catch (Exception ex)
            {
                // Any failure while parsing or filling is only logged. Fields not reached before
                // the exception keep their layout defaults.
                Crashlytics.logException(ex);
            }


        }
    }


    @Override
    protected void storeMainLayoutView(){
        this.content_layout = findViewById( R.id.m_layout );
    }


    /**
     * Maps the SDK card type to a display name from the allowed card list, matching
     * case-insensitively. If no entry matches, the input is returned unchanged.
     */
    private String getCapitalisedCardType(String card_type){
        String card_name = card_type;
        CardTypesAllowed cardTypesAllowed = new CardTypesAllowed(this);
        List<CardType> list_names =  cardTypesAllowed.allowedCards();
        for(int i=0; i<list_names.size(); i++){
            if(list_names.get(i).getchopin_value().equalsIgnoreCase(card_type)){
                card_name = list_names.get(i).getcard_name();
                // For Maestro, keep looking for an entry whose name differs from the plain card type
                if(!card_type.equals("MAESTRO") || !card_name.equalsIgnoreCase(card_type)){
                    return card_name;
                }
            }

        }

        // Reached when nothing matched, so the input comes back, or when only same-named MAESTRO
        // entries matched, so the last such name comes back.
        return card_name;
    }


    @Override
    protected void onResume(){
        super.onResume();
        showError( "" );
        // Re-enable the controls of the main layout
        toggleControlStatus( content_layout, true );
    }


    public void onClickContinueButton( View v ){
        // This activity serves as both the passcode listener and the dismiss listener.
        showPasscodeDialog( null, this, this );
    }

    private void showError( String errorMessage ){
        TextView errorTextView = (TextView)findViewById( R.id.errorMessage );
        errorTextView.setText( errorMessage );
        if( errorMessage.isEmpty() ) errorTextView.setVisibility( View.GONE );
        else errorTextView.setVisibility( View.VISIBLE );
    }


    // PasscodeDialogFragmentListener methods

    @Override
    public void passcodeDialogClosed() {
        passcodeDialog = null;
    }

    @Override
    public void passcodeEntered( String passcode ) {
        // deleteCard receives no passcode. The request carries only the nickname.
        deleteCard();
    }

    @Override
    public void passcodeBlocked() {
        displaySignInActivityWhenPasscodeIsBlocked();
    }

    public void onClickCancelButton( View v ){
        Intent intent = new Intent();
        setResult( Activity.RESULT_CANCELED, intent );
        finish();
    }

    // Asynchronous callback methods.

    @Override
    public void onAppClientError( AppClientError error ) {
        // Close the passcode dialog.
        passcodeDialog.unregisterDissmissListener();
        passcodeDialog.dismiss();
        passcodeDialog = null;

        // This is the default message. SYSTEM errors replace it with the generic server message,
        // SERVER errors use the server's own text when it is not empty, and any other type keeps
        // it.
        String errorMessage = getString( R.string.delete_card_failed );
        if (error.getType() == AppClientError.TYPE.SYSTEM) {
            errorMessage = getString( R.string.unable_to_complete_server_request );
        } else if( error.getType() == AppClientError.TYPE.SERVER ) {
            ServerError serverError = (ServerError)error;
            if( serverError.getServerMessage() != null && serverError.getServerMessage().length() > 0 ){
                errorMessage = serverError.getServerMessage();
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

        showError( errorMessage );
    }

    @Override
    public void onSuccess() {
        passcodeDialog.handleSuccessAndUnregisterDismissListener();
        showMessageDialogAndFinishActivity( getString( R.string.card_deleted ),
                getString( R.string.delete_card_label ) );
        // RESULT_OK tells the calling activity that the card was removed, once the message is closed.
        setResult( Activity.RESULT_OK );
    }

    private void deleteCard(){
        MAMClient client = MAMClient.instance();
        // The call is asynchronous. Its result arrives in this activity's onSuccess or
        // onAppClientError.
        client.deleteStoredCard( getApplication(), nickname.toString(), this, this );
    }
}
