/*
 * Starts a top-up with a card already on file. The card's details arrive as JSON in the launching
 * intent and are parsed into the inherited cardDetails field. Topup's amount prompt is then shown
 * straight away. Cancelling the amount dialog or closing the passcode dialog ends the screen.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.CardDetails;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.data.CardTypesAllowed;

public class TopupWithExistingCard extends Topup {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.topup_with_existing_card);

        Bundle extras = getIntent().getExtras();
        String cardDetailsJson = extras.getString("cardDetails");

        // If parsing fails, the exception is logged and printed, and cardDetails is not assigned
        // by this call.
        ObjectMapper objectMapper = new CustomObjectMapper();
        try{
            cardDetails = objectMapper.readValue(cardDetailsJson, CardDetails.class);
        }catch(Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        CardTypesAllowed cardTypes = new CardTypesAllowed(this);

        // The new-card screen passes true and the card type's name in these two arguments; this
        // screen passes false and an empty name.
        askUserForTopUpAmount(cardTypes.isDebitCard(cardDetails.getCardType()), false, "");

    }

    @Override
    protected void topupAmountDialogCancelled() {
        // Unlike the new-card screen, there is no form to return to, so cancelling closes the
        // activity.
        finish();
    }

    @Override
    public void passcodeDialogClosed() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the confirmation request, OK goes on to Topup and cancel closes the screen. Any
        // other request reaches Topup only when its result is not OK.
        if (requestCode == TOPUP_CONFIRMATION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                super.onActivityResult(requestCode, resultCode, data);
            } else if (resultCode == RESULT_CANCELED) {

                finish();
            }
        } else {
            if (resultCode != RESULT_OK) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

}
