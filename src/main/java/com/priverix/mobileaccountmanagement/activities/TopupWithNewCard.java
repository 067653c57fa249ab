/*
 * Collects a new card's details in a form and checks them. From them it builds a CardDetails, then
 * either opens the multi-currency amount screen or asks for the amount through Topup. The
 * card-type spinner decides which optional fields are shown, clears the ones it hides and tells
 * CardNumberField the selection. The form is locked while a top-up is under way. It is unlocked
 * when the amount dialog, the passcode dialog or a child screen is cancelled, so the user can
 * correct the form and try again.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.priverix.macman.sdk.model.CardDetails;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.SoftKeyPadUtilities;
import com.priverix.mobileaccountmanagement.adapters.CardTypeAdapter;
import com.priverix.mobileaccountmanagement.customcontrols.CardHolderNameField;
import com.priverix.mobileaccountmanagement.customcontrols.CardNumberField;
import com.priverix.mobileaccountmanagement.customcontrols.EditFieldWithPrompt;
import com.priverix.mobileaccountmanagement.customcontrols.MonthYearDateFieldWithPrompt;
import com.priverix.mobileaccountmanagement.customcontrols.NicknameEditField;
import com.priverix.mobileaccountmanagement.data.CardType;
import com.priverix.mobileaccountmanagement.data.CardTypesAllowed;

import java.util.List;

public class TopupWithNewCard extends Topup {
    private EditFieldWithPrompt pan;
    private CardHolderNameField cardHolder;
    private EditFieldWithPrompt securityCode;
    private EditFieldWithPrompt issueNumber;
    public Spinner cardType;
    private MonthYearDateFieldWithPrompt expiryDate;
    private NicknameEditField nickname;
    private MonthYearDateFieldWithPrompt startDate;

    /**
     * Intent extra key for a list of nicknames already in use, which the nickname field receives
     * through existingNicknames.
     */
    public static final String NICKNAMES = "nicknames";

    private List<CardType> allowedCardTypes;
    private LinearLayout content_layout;

    protected static final String MAESTRO = "Maestro";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_new_card_activity);
        content_layout = (LinearLayout) this.findViewById(R.id.content_layout);
        // Must run before the spinner listener is attached, because onItemSelected uses
        // issueNumber, startDate and securityCode.
        setControls();

        nickname = (NicknameEditField) findViewById(R.id.nickname);
        nickname.setValidationErrorMessage(getString(R.string.invalid_nickname));
        if (getIntent().hasExtra(NICKNAMES)) {
            nickname.existingNicknames(getIntent().getStringArrayListExtra(NICKNAMES));
        }
        fieldValidator.add(nickname);

        cardType = (Spinner) this.findViewById(R.id.card_type);

        CardTypesAllowed cardTypesAllowed = new CardTypesAllowed(this);
        allowedCardTypes = cardTypesAllowed.allowedCards();
        CardTypeAdapter  cardTypeAdapter = new CardTypeAdapter(this, allowedCardTypes);

        cardType.setAdapter(cardTypeAdapter);

        cardType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Nickname visibility must be set before setCVCIMEoptions and clearOptionalFields,
                // since both read it.
                nickname.setVisibility(allowedCardTypes.get(position).isMaestroCard() ? View.GONE : View.VISIBLE);
                setCVCIMEoptions();
                issueNumber.setVisibility(allowedCardTypes.get(position).getissue_number() ? View.VISIBLE : View.GONE);
                startDate.setVisibility(allowedCardTypes.get(position).getstart_date() ? View.VISIBLE : View.GONE);
                // Runs after all visibility changes, so only fields hidden for the new selection
                // are emptied.
                clearOptionalFields();
                // Gives CardNumberField the allowed list and the selected index; it is a static
                // call, so the value is held at class level.
                CardNumberField.setCards(allowedCardTypes, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        cardType.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Opens the spinner and hides the soft keypad; returning false lets the spinner's
                // own touch handling run as well.
                cardType.performClick();
                SoftKeyPadUtilities.hideKeypad(TopupWithNewCard.this, view);
                return false;
            }
        });

        // Focus starts on the card type rather than on a text field.
        cardType.setFocusableInTouchMode(true);
        cardType.requestFocus();
    }

    // Sets the keypad action of the security code field: "done" when the nickname field is hidden, "next" otherwise.
    protected void setCVCIMEoptions() {
        if(nickname.getVisibility() == View.GONE){
            securityCode.setOnEditorActionListener(EditorInfo.IME_ACTION_DONE,null);
        }else {
            securityCode.setOnEditorActionListener(EditorInfo.IME_ACTION_NEXT,null);
        }
    }

    /**
     * Values typed for an earlier card type would otherwise reach CardDetails and the Maestro
     * check. For example, an issue number entered for a Maestro card is cleared after switching to
     * a type without issue numbers.
     */
    private void clearOptionalFields(){
        if(startDate.getVisibility() == View.GONE) {
            startDate.clear();
        }
        if(nickname.getVisibility() == View.GONE) {
            nickname.setText(null);
        }
        if(issueNumber.getVisibility() == View.GONE) {
            issueNumber.setText(null);
        }
    }

    /**
     * Registers card number, cardholder, security code and expiry with fieldValidator. Issue
     * number and start date only get error messages; maestroCheck and differentDates check them in
     * onClickContinueButton.
     */
    public void setControls() {
        pan = (EditFieldWithPrompt) findViewById(R.id.cardNumber);
        pan.setValidationErrorMessage(getString(R.string.invalid_card_number));
        fieldValidator.add(pan);
        cardHolder = (CardHolderNameField) findViewById(R.id.cardholderName);
        cardHolder.setValidationErrorMessage(getString(R.string.invalid_cardholder_name));
        fieldValidator.add(cardHolder);
        securityCode = (EditFieldWithPrompt) findViewById(R.id.securityCode);
        securityCode.setValidationErrorMessage(getString(R.string.invalid_security_code));
        fieldValidator.add(securityCode);
        expiryDate = (MonthYearDateFieldWithPrompt) findViewById(R.id.expiryDate);
        expiryDate.setValidationErrorMessage(getString(R.string.invalid_expiry_date));
        fieldValidator.add(expiryDate);
        issueNumber = (EditFieldWithPrompt) findViewById(R.id.issueNumber);
        issueNumber.setValidationErrorMessage(getString(R.string.invalid_issue_number));
        startDate = (MonthYearDateFieldWithPrompt) findViewById(R.id.startDate);
        startDate.setValidationErrorMessage(getString(R.string.invalid_start_date));
    }

    @Override
    protected void protectScreenAndShowProgressIndicator(View view, boolean onOff) {
        super.protectScreenAndShowProgressIndicator(view, onOff);
        // The card type also stays fixed while the screen is locked, so the selection cannot
        // change under a request in progress.
        cardType.setEnabled(!onOff);
    }



    public void onClickContinueButton(View v) {
        // Hides any previous error before validating again.
        showError("");

        // Collects the error messages from every check so they can be shown together.
        StringBuffer sb = new StringBuffer();

        boolean result = fieldValidator.validate(sb);

        CardType selectedCardType = (CardType) cardType.getSelectedItem();

        // The check is called before the && so it always runs and adds its message and shake, even
        // when field validation has already failed; the same holds for differentDates below.
        result = maestroCheck(selectedCardType, sb) && result;

        result = differentDates(sb) && result;

        if (result) {
            cardDetails = new CardDetails(
                    selectedCardType.getchopin_value(),
                    pan.toString(),
                    cardHolder.firstName(),
                    cardHolder.surname(),
                    issueNumber.toString(),
                    securityCode.toString(),
                    startDate.getDate(),
                    expiryDate.getDate(),
                    nickname.toString());

            // Remains locked until onActivityResult reports a cancellation, or the amount dialog
            // or passcode dialog is dismissed.
            protectScreenAndShowProgressIndicator(content_layout, true);

            if(getApplicationProperties().multi_currency_enabled){
                Intent intent = new Intent(this, MultiCurrencyTopupAmount.class);
                // The balances string is passed through unchanged from the intent that opened this
                // screen.
                intent.putExtra("balances", getIntent().getExtras().getString("balances"));
                intent.putExtra("cardDetails", cardDetails.toString());
                intent.putExtra("cardTypeName", selectedCardType.getcard_name());
                // onActivityResult treats the multi-currency amount request like the confirmation
                // request.
                startActivityForResult(intent, TOPUP_MC_AMOUNT_REQUEST_CODE);
            }else {
                // true marks this as a new card, and the card type's name goes with it.
                askUserForTopUpAmount(selectedCardType.isDebitCard(), true, selectedCardType.getcard_name());
            }

        } else {
            showError(sb.toString());
        }
    }


    /**
     * Fails only when both dates are filled in and their text is identical. If either date is
     * empty, the check passes.
     */
    private boolean differentDates(StringBuffer sb) {
        boolean result = true;

        if (!startDate.toString().isEmpty() && !expiryDate.toString().isEmpty()) {
            if (!startDate.toString().equals(expiryDate.toString())) {
                result = true;
            } else {
                result = false;
            }
        }

        if (!result) {
            sb.append(getString(R.string.different_dates_required));
        }

        return result;
    }

    /**
     * Non-Maestro cards always pass. A Maestro card needs at least one of issue number or start
     * date; with both empty it fails and shakes both fields.
     */
    private boolean maestroCheck(CardType selectedCardType, StringBuffer sb) {
        boolean result = true;

        if (selectedCardType.isMaestroCard()) {
            if (issueNumber.toString().isEmpty() && startDate.toString().isEmpty()) {
                result = false;
            }

            if (!result) {
                sb.append(getString(R.string.maestro_validity));
                shakeView(issueNumber);
                shakeView(startDate);
            }

        }
        return result;
    }

    private void showError(String message) {
        TextView errorMessage = (TextView) findViewById(R.id.errorMessage);

        // An empty message hides the error view, which is how the first call in
        // onClickContinueButton clears it.
        errorMessage.setVisibility(message.length() == 0 ? View.GONE : View.VISIBLE);

        errorMessage.setText(message);

        View scrollView = findViewById(R.id.scroll_view);
        // Scrolls to the top so the error, placed above the form, is in view after a long form.
        scrollView.scrollTo(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the confirmation or multi-currency amount request, cancelling unlocks the form and
        // shows a message. Any other result finishes this screen when multi-currency is enabled;
        // otherwise the result is passed to Topup. Results for other requests always go to Topup.
        if (requestCode == TOPUP_CONFIRMATION_REQUEST_CODE || requestCode == TOPUP_MC_AMOUNT_REQUEST_CODE) {
            if(resultCode == RESULT_CANCELED) {
                showTopupCancelledMessage();
            }
            else {
                if(getApplicationProperties().multi_currency_enabled){
                    finish();
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    protected void showTopupCancelledMessage() {
        protectScreenAndShowProgressIndicator(content_layout, false);
        showError(getString(R.string.topup_cancelled));
    }

    @Override
    protected void topupAmountDialogCancelled() {
        // Unlocks the form and keeps the entered details so the user can try again.
        protectScreenAndShowProgressIndicator(content_layout, false);
    }

    @Override
    public void passcodeDialogClosed() {
        protectScreenAndShowProgressIndicator(content_layout, false);
    }
}
