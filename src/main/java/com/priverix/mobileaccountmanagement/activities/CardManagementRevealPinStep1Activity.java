/*
 * First step of revealing a card PIN. It lists the account's cards with status "A" or "I" and asks
 * for the passcode when continue is pressed. Only after a passcode is entered does it fetch a PIN
 * URI for the selected card's serial. On success it starts CardManagementRevealPinStep2Activity
 * with the URI, expiry time, token and serial as extras; on failure it uncovers the screen and
 * hands the error to handleError.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.content.Intent;
import android.view.View;

import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.model.AccountDetailV4Result;
import com.priverix.macman.sdk.model.Card;
import com.priverix.macman.sdk.model.CardPinUri;
import com.priverix.mobileaccountmanagement.R;

public class CardManagementRevealPinStep1Activity extends AbstractCardManagementExistingCardActivity {

    /**
     * These extra keys hold the same strings as the constants in
     * CardManagementRevealPinStep2Activity, which reads the extras back by those values.
     */
    public static final String URI = "REVEAL_PIN_URI";
    public static final String EXPIRY_DATE = "REVEAL_PIN_EXPIRY_DATE";
    public static final String TOKEN = "REVEAL_PIN_TOKEN";
    public static final String CARD_SERIAL = "CARD_SERIAL";

    @Override
    public void onClickContinueButton(View view) {
        // No request is sent here; the PIN URI fetch waits for passcodeEntered.
        showPasscodeDialog();
    }

    /**
     * Backing out of the passcode leaves the user on this screen, as on the app's other screens
     * that ask for it.
     */
    @Override
    public void passcodeDialogClosed() {
        passcodeDialog = null;
    }

    //Overridden to call super first and then use the card pin Uri endpoint with the card serial
    @Override
    public void passcodeEntered(String passcode) {
        super.passcodeEntered(passcode);

        // The serial is captured here and reused in the success handler, so the fetch and the
        // intent refer to the same card.
        final String cardSerial = getSelectedCard().getSerial();

        MAMClient.instance().fetchCardPinUri(
            getApplication(),
            cardSerial,
            new SuccessHandlers.OnFetchCardPinUriComplete() {
                @Override
                public void onSuccess(final CardPinUri cardPinUri) {
                    final Intent intent = createIntent(cardPinUri, cardSerial);
                    startActivity(intent);
                }
            },
            new AppClientErrorHandler() {
                @Override
                public void onAppClientError(final AppClientError error) {
                    protectScreenAndShowProgressIndicator(CardManagementRevealPinStep1Activity.this.findViewById(R.id.content_layout), false);
                    handleError(error);
                }
            }
        );
    }

    private Intent createIntent(final CardPinUri cardPinUri, final String cardSerial) {
        final Intent intent = new Intent(getApplicationContext(), CardManagementRevealPinStep2Activity.class);
        intent.putExtra(URI, cardPinUri.getUri());
        // The expiry Date travels as epoch milliseconds from getTime, and step 2 rebuilds it with
        // new Date(long).
        intent.putExtra(EXPIRY_DATE, cardPinUri.getExpiryDate().getTime());
        intent.putExtra(TOKEN, cardPinUri.getToken());
        intent.putExtra(CARD_SERIAL, cardSerial);
        return intent;
    }

    @Override
    protected Card[] getRelevantCards(AccountDetailV4Result info) {
        return CardManagementHelper.getActiveAndInactiveCards(info);
    }

    @Override
    protected int getViewId() {
        return R.layout.reveal_pin_step_1;
    }

    @Override
    protected int getNoCardsMessageId() {
        return R.string.reveal_pin_no_cards;
    }

    @Override
    protected int getUnsuccessfulMessageId() {
        return R.string.unable_to_complete_server_request;
    }
}
