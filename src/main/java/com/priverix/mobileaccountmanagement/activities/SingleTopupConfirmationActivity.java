/*
 * Confirmation screen for a single card top-up: it reads a CardDetails object from the
 * "cardDetails" JSON extra into the inherited card_details and fills read-only fields, including a
 * total that adds the amount and the fee. The two perform methods send the payment through
 * MAMClient; a result with a non-empty issuer URL goes to performThreeDSecure, and any other
 * result has its transaction status passed to checkTopupStatusCodeAndFinishActivityOnSuccess.
 * After an error, a new-card top-up shows a dialog and stays on this screen, while an
 * existing-card top-up shows a dialog that returns RESULT_OK when it is closed.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.macman.sdk.impl.model.MoneyImpl;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.CardDetails;
import com.priverix.macman.sdk.model.CardPaymentResult;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.MoneyUtilities;
import com.priverix.mobileaccountmanagement.customcontrols.CardNumberInformationField;
import com.priverix.mobileaccountmanagement.customcontrols.TextInformationField;
import com.priverix.mobileaccountmanagement.fragments.MessageDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SingleTopupConfirmationActivity extends Confirmation  {

    private TextInformationField nameOnCard;
    private CardNumberInformationField cardNumber;
    private TextInformationField startDate;
    private TextInformationField endDate;
    private TextInformationField nickname;
    private TextInformationField cardType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_topup_confirmation);

        // The extras must contain "cardDetails"; a parse failure is only logged and printed, and
        // setup then goes on.
        String cardDetailsStr = getIntent().getExtras().getString("cardDetails");
        ObjectMapper mapper = new CustomObjectMapper();
        try {
            card_details = mapper.readValue(cardDetailsStr, CardDetails.class);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }


        nameOnCard = (TextInformationField) findViewById(R.id.name_on_card);
        cardNumber = (CardNumberInformationField) findViewById(R.id.card_number);
        startDate = (TextInformationField) findViewById(R.id.start_date);
        endDate = (TextInformationField) findViewById(R.id.end_date);
        nickname = (TextInformationField) findViewById(R.id.card_nickname);
        cardType = (TextInformationField) findViewById(R.id.card_type);

        showStartDate();
        // A null or empty first name selects the stored-card layout; any other value selects the
        // new-card layout.
        if (card_details.getFirstName() == null || card_details.getFirstName().isEmpty()) {
            showStoredCardDetails();
        } else {
            showNewCardDetails();
        }

        TextInformationField amount = (TextInformationField) findViewById(R.id.amount_to_add);
        amount.setInformation(MoneyUtilities.floatFormattedWithCurrencySymbol(card_details.getAmount(), this));

        TextInformationField feeTextView = (TextInformationField) findViewById(R.id.handling_fee);

        TextInformationField total = (TextInformationField) findViewById(R.id.total);

        // Fee and total are hidden only when the fee amount is the exact string "0".
        if (card_details.getFee().getAmount().equals("0")) {
            feeTextView.setVisibility(View.GONE);
            total.setVisibility(View.GONE);
        } else {
            feeTextView.setInformation(MoneyUtilities.floatFormattedWithCurrencySymbol(card_details.getFee(), this));
            total.setInformation(total());
        }
    }

    /**
     * The start date is optional; with none, its row is hidden.
     */
    private void showStartDate() {
        if (card_details.getStartDate() != null) {
            startDate.setInformation(formatDate(card_details.getStartDate()));
        } else {
            startDate.setVisibility(View.GONE);
        }
    }

    /**
     * Formats the fee the same way as the fee row set in onCreate.
     */
    public void showFee(TextInformationField feeTextView) {
        feeTextView.setInformation(MoneyUtilities.floatFormattedWithCurrencySymbol(card_details.getFee(), this));
    }

    private void showNewCardDetails() {
        nameOnCard.setInformation(card_details.getFirstName() + " " + card_details.getLastName());
        cardNumber.setInformation(card_details.getPan());
        endDate.setInformation(formatDate(card_details.getExpiryDate()));
        cardType.setInformation(card_details.getCardType());

        // An empty nickname hides its row; the new card is shown without one.
        if (card_details.getNickname().isEmpty()) {
            nickname.setVisibility(View.GONE);
        } else {
            nickname.setInformation(card_details.getNickname());
        }
    }

    /**
     * The cardholder name is hidden, and the nickname row is always shown under the stored-card
     * prompt.
     */
    private void showStoredCardDetails() {
        cardNumber.setInformation(card_details.getPan());
        endDate.setInformation(formatDate(card_details.getExpiryDate()));
        cardType.setInformation(card_details.getCardType());

        nameOnCard.setVisibility(View.GONE);
        nickname.setInformation(card_details.getNickname());
        nickname.setPrompt(getString(R.string.confirmation_prompt_for_stored_card));
    }

    /**
     * Formats as a short UK month name and a four-digit year, for example "Mar" followed by the
     * year; a new formatter is made on each call.
     */
    private String formatDate(Date date) {
        SimpleDateFormat shortMonthAndYear = new SimpleDateFormat("MMM yyyy", Locale.UK);
        return shortMonthAndYear.format(date);
    }

    /**
     * Amounts are strings parsed as whole integers, so they must hold no decimal point. For
     * example, "1000" plus "50" gives 1050, wrapped in MoneyImpl with the amount's currency code.
     */
    private String total() {
        int amountToAdd = Integer.parseInt(card_details.getAmount().getAmount());
        int handlingFee = Integer.parseInt(card_details.getFee().getAmount());
        int total = amountToAdd + handlingFee;
        return MoneyUtilities.floatFormattedWithCurrencySymbol(new MoneyImpl(total, this.card_details.getAmount().getCurrencyCode()), this);
    }

    @Override
    protected void onDestroy() {
        // Clears the parsed card details when the screen is destroyed.
        this.card_details = null;
        super.onDestroy();
    }


    /**
     * Its public (View) signature fits an android:onClick layout binding; the view is ignored and
     * the passcode dialog opens.
     */
    public void showConfirmationDialog(View view) {
        showPasscodeDialog();
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_FIRST_USER, unlike the cancel button, which reports RESULT_CANCELED.
        returnResultToCallingActivity(RESULT_FIRST_USER);
        super.onBackPressed();
    }

    public void onClickCancelButton(final View v) {
        returnResultToCallingActivity(RESULT_CANCELED);
    }

    @Override
    protected void performTopupWithNewCard(final String passcode) {
        // Locks the screen with a null content view while the request runs.
        protectScreenAndShowProgressIndicator(null, true);
        SuccessHandlers.OnTopupComplete onTopupComplete = new SuccessHandlers.OnTopupComplete() {
            @Override
            public void onSuccess(CardPaymentResult cardPaymentResult) {

                // A non-empty issuer URL needs the 3-D Secure step; an empty one means the status
                // can be checked at once. The URL must not be null.
                if (!cardPaymentResult.getIssuerUrl().isEmpty()) {
                    performThreeDSecure(cardPaymentResult);

                } else {

                    checkTopupStatusCodeAndFinishActivityOnSuccess(cardPaymentResult.getTransactionStatus());
                }

            }
        };

        AppClientErrorHandler errorHandler = new AppClientErrorHandler() {

            @Override
            public void onAppClientError(AppClientError appClientError) {
                if (appClientError instanceof SystemError) {
                    Crashlytics.logException(((SystemError) appClientError).getThrowable());
                } else if (appClientError instanceof ServerError) {
                    Crashlytics.log(((ServerError) appClientError).getServerErrorDetail());
                }
                protectScreenAndShowProgressIndicator(null, false);

                // A server 400 asks the user to check the card details; every other error shows
                // the generic message. The dialog does not close this screen, so the user can
                // retry.
                if (appClientError.getType() == AppClientError.TYPE.SERVER) {
                    ServerError serverError = (ServerError) appClientError;
                    if (serverError.getStatusCode() == 400) {
                        showMessageDialog(getString(R.string.check_card_details), getString(R.string.topup_has_failed));
                    } else {
                        showMessageDialog(getString(R.string.unable_to_complete_server_request), getString(R.string.topup_has_failed));
                    }
                } else {
                    showMessageDialog(getString(R.string.unable_to_complete_server_request), getString(R.string.topup_has_failed));
                }
            }
        };

        MAMClient.instance().topupByNewCard(getApplication(), passcode, card_details, onTopupComplete, errorHandler);
    }

    @Override
    protected void performTopupWithExistingCard(final String passcode) {
        // Only the progress indicator is shown here; the screen is not locked as it is for a new
        // card.
        showProgressIndicator(true);
        SuccessHandlers.OnTopupComplete onTopupComplete = new SuccessHandlers.OnTopupComplete() {
            @Override
            public void onSuccess(CardPaymentResult cardPaymentResult) {
                if (!cardPaymentResult.getIssuerUrl().isEmpty()) {
                    performThreeDSecure(cardPaymentResult);
                } else {
                    checkTopupStatusCodeAndFinishActivityOnSuccess(cardPaymentResult.getTransactionStatus());
                }
            }
        };

        AppClientErrorHandler errorHandler = new AppClientErrorHandler() {

            @Override
            public void onAppClientError(AppClientError appClientError) {

                if (appClientError instanceof SystemError) {
                    Crashlytics.logException(((SystemError) appClientError).getThrowable());
                } else if (appClientError instanceof ServerError) {
                    Crashlytics.log(((ServerError) appClientError).getServerErrorDetail());
                }
                // Same choice of message as for a new card, but through
                // showMessageDialogAndFinishActivity with the topup_dialog_title title.
                if (appClientError.getType() == AppClientError.TYPE.SERVER) {
                    ServerError serverError = (ServerError) appClientError;
                    if (serverError.getStatusCode() == 400) {
                        showMessageDialogAndFinishActivity(getString(R.string.check_card_details), getString(R.string.topup_dialog_title));
                    } else {
                        showMessageDialogAndFinishActivity(getString(R.string.unable_to_complete_server_request), getString(R.string.topup_dialog_title));
                    }
                } else {
                    showMessageDialogAndFinishActivity(getString(R.string.unable_to_complete_server_request), getString(R.string.topup_dialog_title));
                }
            }
        };

        MAMClient.instance().topupByExistingCard(getApplication(), passcode, card_details, onTopupComplete, errorHandler);
    }

    /**
     * Once the dialog is dismissed, home's first tab is selected and RESULT_OK is returned, even
     * when this was reached from an error.
     */
    @Override
    public void showMessageDialogAndFinishActivity(String message, String title) {
        MessageDialogFragment.MessageDialogDismissListener messageDialogDismissListener = new MessageDialogFragment.MessageDialogDismissListener() {

            @Override
            public void dialogClosed() {
                // Depends on the static HomeActivity.actionBar being set already.
                HomeActivity.actionBar.selectTab(HomeActivity.actionBar.getTabAt(0));
                returnResultToCallingActivity(RESULT_OK);
            }
        };

        showMessageDialog(message, title, messageDialogDismissListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means this screen shows no options menu.
        return false;
    }
}
