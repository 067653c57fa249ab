/*
 * Renames a stored card. It shows the card's current nickname, masked card number, expiry and card
 * type, read from a JSON StoredCard passed in the CARD_DETAILS extra. The new nickname is checked
 * against the nicknames passed in STORED_CARDS_ARRAY. Continue asks for the passcode through a
 * dialog, and an entered passcode triggers editStoredCardNickname with the old and new nicknames.
 * On success the dialog is closed and a message is shown before the activity finishes; on failure
 * an error dialog is shown and the error is logged.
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
import com.priverix.mobileaccountmanagement.Utilities.SoftKeyPadUtilities;
import com.priverix.mobileaccountmanagement.customcontrols.CardNumberInformationField;
import com.priverix.mobileaccountmanagement.customcontrols.NicknameEditField;
import com.priverix.mobileaccountmanagement.customcontrols.TextInformationField;
import com.priverix.mobileaccountmanagement.data.CardType;
import com.priverix.mobileaccountmanagement.data.CardTypesAllowed;
import com.priverix.mobileaccountmanagement.fragments.PasscodeDialogFragment;

import java.util.List;

public class RenameCardActivity extends MobileAccountManagementActivity implements SuccessHandlers.OnEditStoredCardNicknameComplete, AppClientErrorHandler, PasscodeDialogFragment.PasscodeDialogFragmentListener, PasscodeDialogFragment.PasscodeDialogDismissListener {

    /**
     * This is the intent extra key for the list of nicknames already in use.
     */
    public static String STORED_CARDS_ARRAY = "Stored cards array";
    private NicknameEditField newNickname;
    private TextInformationField nickname;
    public static final String CARD_DETAILS = "cardDetails";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rename_card_activity);
        nickname = (TextInformationField) findViewById(R.id.old_card_nickname);
        newNickname = (NicknameEditField) findViewById(R.id.card_nickname);
        newNickname.setValidationErrorMessage(getString(R.string.invalid_nickname));
        newNickname.setHint(R.string.new_card_nickname_prompt);

        if (getIntent().hasExtra(CARD_DETAILS)) {

            // The fields are filled in order inside one try block. Any exception, such as
            // malformed JSON or a short expiry string, is logged, and the fields after the failing
            // step are left unset.
            final ObjectMapper objectMapper = new CustomObjectMapper();
            try {
                final StoredCard storedCard = objectMapper.readValue(getIntent().getExtras().getString(CARD_DETAILS), StoredCard.class);
                nickname.setInformation(storedCard.getNickname());

                final TextInformationField maskedPanField = (TextInformationField) findViewById(R.id.masked_card_pan);
                maskedPanField.setInformation(CardNumberInformationField.maskCardPan(storedCard.getPanDigits()));

                // The expiry is split after its first two characters, so "0926" becomes "09/26"; a
                // string shorter than two characters throws and ends in the catch.
                final String expiryDate = (storedCard.getExpiryDate().substring(0, 2)) + "/" + (storedCard.getExpiryDate().substring(2));
                final TextInformationField expiryDateField = (TextInformationField) findViewById(R.id.expiry_date);
                expiryDateField.setInformation(expiryDate);

                final TextInformationField cardType = (TextInformationField) findViewById(R.id.card_type);
                cardType.setInformation(getCapitalisedCardType(storedCard.getCardType()));
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        if (getIntent().hasExtra(STORED_CARDS_ARRAY)) {
            // When the new nickname fails isValid, onClickContinueButton reports it as already
            // used.
            newNickname.existingNicknames(getIntent().getStringArrayListExtra(STORED_CARDS_ARRAY));
        }
    }

    /**
     * Matching on the chopin value ignores case. The first match wins unless cardType is exactly
     * "MAESTRO" and the matched name equals it ignoring case. In that case the search goes on for
     * a later entry, and the last match is kept if none follows. With no match at all, cardType is
     * returned as it is.
     */
    private String getCapitalisedCardType(final String cardType) {
        CardTypesAllowed allowedCards = new CardTypesAllowed(this);
        List<CardType> cardTypes = allowedCards.allowedCards();
        // The input is the default result, so an unmatched type is shown exactly as it was
        // received.
        String result = cardType;
        for (int i=0; i< cardTypes.size(); i++)
        {

            if (cardTypes.get(i).getchopin_value().equalsIgnoreCase(cardType)) {
                result = cardTypes.get(i).getcard_name();
                // This check is case-sensitive, so "Maestro" stops at its first match while
                // "MAESTRO" keeps searching.
                if (cardType.equals("MAESTRO") && result.equalsIgnoreCase(cardType)) {
                    continue;
                }
                break;
            }
        }
        return (result);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty string hides the error label, so nothing stale from before stays on screen.
        showError("");
    }

    public void onClickContinueButton(final View v) {
        SoftKeyPadUtilities.hideKeypad(this, newNickname);
        // Emptiness is checked before validity, so a blank field shows complete_nickname_field
        // rather than nickname_already_used.
        if (newNickname.toString().isEmpty()) {
            showError(getString(R.string.complete_nickname_field));
        }
        else {
            if (!newNickname.isValid()) {
                showError(getString(R.string.nickname_already_used));
            } else {
                showPasscodeDialog(null, this, this);
            }
        }
    }

    private void showError(final String message) {
        final TextView errorMessage = (TextView) findViewById(R.id.errorMessage);
        errorMessage.setText(message);
        if (message.isEmpty()) {

            // GONE is used rather than INVISIBLE, so the hidden label takes up no space in the
            // layout.
            errorMessage.setVisibility(View.GONE);
        } else {
            errorMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void passcodeDialogClosed() {
        // This clears the base class's dialog reference once the dialog is dismissed.
        passcodeDialog = null;
    }

    @Override
    public void passcodeEntered(final String passcode) {
        // The old nickname comes from the read-only display field and the new one from the edit
        // field; this activity handles both outcomes.
        MAMClient.instance().editStoredCardNickname(getApplication(), nickname.toString(), newNickname.toString(), this, this);
    }

    @Override
    public void passcodeBlocked() {
        displaySignInActivityWhenPasscodeIsBlocked();

    }

    public void onClickCancelButton(final View v) {
        final Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onAppClientError(final AppClientError error) {
        // Only SYSTEM and SERVER errors show a dialog, and other types show nothing. After that,
        // the error is logged separately by its class.
        if (error.getType() == AppClientError.TYPE.SYSTEM) {
            showMessageDialog(getString(R.string.unable_to_complete_server_request), getString(R.string.rename_card_activity_label));
        }

        if (error.getType() == AppClientError.TYPE.SERVER) {
            showMessageDialog(((ServerError) error).getServerMessage(), getString(R.string.rename_card_activity_label));
        }

        if(error instanceof SystemError) {
            Crashlytics.logException(((SystemError)error).getThrowable());
        } else if(error instanceof ServerError) {
            Crashlytics.log(((ServerError)error).getServerErrorDetail());
        }
    }

    @Override
    public void onSuccess() {
        // The passcode dialog is closed before the success message appears; that message also
        // finishes the activity.
        passcodeDialog.handleSuccessAndUnregisterDismissListener();
        showMessageDialogAndFinishActivity(getString(R.string.rename_card_successful), getString(R.string.rename_card_activity_label));
    }


}
