/*
 * Shows a balance-transfer quote, passed in as JSON, and carries out the transfer once the user
 * enters a passcode. The quote is parsed and its source, destination, rate, fee and total amounts
 * are written into labelled fields. The confirm action locks the screen and opens the passcode
 * dialog. The entered passcode goes to MAMClient.transfer with the same quote object. Success and
 * failure both end in a message dialog whose dismissal returns to the home screen's first tab and
 * closes this activity.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.os.Bundle;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.CardPaymentResult;
import com.priverix.macman.sdk.model.TransferBalanceQuoteResponse;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.AnalyticsTrackerUtilities;
import com.priverix.mobileaccountmanagement.Utilities.IdleTimerListener;
import com.priverix.mobileaccountmanagement.Utilities.MoneyUtilities;
import com.priverix.mobileaccountmanagement.customcontrols.TextInformationField;
import com.priverix.mobileaccountmanagement.fragments.MessageDialogFragment;

public class TransferConfirmationActivity extends MobileAccountManagementConfirmationActivity {

    TransferBalanceQuoteResponse transferBalanceQuoteResponse;
    TextInformationField sourceAmount;
    TextInformationField destinationAmount;
    TextInformationField exchangeRate;
    TextInformationField fees;
    TextInformationField totalAmountLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_confirmation_screen);
        setTitle(R.string.transferConfirmation);

        Bundle extras = getIntent().getExtras();
        String transferBalanceQuoteResponseJson = extras.getString("transferBalanceQuoteResponse");

        ObjectMapper objectMapper = new CustomObjectMapper();
        try {
            // Parsing and filling the fields share one try block. If any step throws, it is logged
            // and printed, and the remaining fields keep their layout values.
            transferBalanceQuoteResponse = objectMapper.readValue(transferBalanceQuoteResponseJson, TransferBalanceQuoteResponse.class);


            sourceAmount = (TextInformationField) findViewById(R.id.sourceLabel);
            destinationAmount = (TextInformationField) findViewById(R.id.destinationLabel);
            exchangeRate = (TextInformationField) findViewById(R.id.fxRateLabel);
            fees = (TextInformationField) findViewById(R.id.feeLabel);
            totalAmountLabel = (TextInformationField) findViewById(R.id.totalAmountLabel);


            String sourceAmountValue = MoneyUtilities.floatFormattedWithCurrencySymbol(transferBalanceQuoteResponse.getSourceAmount(), this);
            String destinationAmountValue = MoneyUtilities.floatFormattedWithCurrencySymbol(transferBalanceQuoteResponse.getDestinationAmount(), this);
            String feesValue = MoneyUtilities.floatFormattedWithCurrencySymbol(transferBalanceQuoteResponse.getFee(), this);
            String totalAmountValue = MoneyUtilities.floatFormattedWithCurrencySymbol(transferBalanceQuoteResponse.getTotalAmount(), this);


            sourceAmount.setInformation(sourceAmountValue);
            // Appends the currency code to the existing prompt; for example, a prompt "Source"
            // with EUR becomes "Source (EUR)".
            sourceAmount.setPrompt(sourceAmount.prompt() + " (" + transferBalanceQuoteResponse.getSourceAmount().getCurrencyCode() + ")");

            destinationAmount.setInformation(destinationAmountValue);
            destinationAmount.setPrompt(destinationAmount.prompt() + " (" + transferBalanceQuoteResponse.getDestinationAmount().getCurrencyCode() + ")");

            exchangeRate.setInformation(displayFXRate(transferBalanceQuoteResponse));
            fees.setInformation(feesValue);
            totalAmountLabel.setInformation(totalAmountValue);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // Registers this activity as the current context on the shared IdleTimerListener instance.
        IdleTimerListener.getInstance().currentContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        View v = findViewById(R.id.content_layout);
        // Unlocks the screen whenever the activity comes back to the foreground.
        protectScreenAndShowProgressIndicator(v, false);
    }

    public void showConfirmationDialog(View v) {
        View contentView = findViewById(R.id.content_layout);
        // Locks the screen before the passcode dialog appears; passcodeDialogClosed unlocks it.
        protectScreenAndShowProgressIndicator(contentView, true);
        showPasscodeDialog();
    }

    public void onClickCancelButton(View v) {
        onBackPressed();
    }


    @Override
    public void passcodeEntered(String passcode) {
        // A single listener serves both outcomes: after either message, HomeActivity's static
        // action bar is moved to its first tab and this screen finishes.
        final MessageDialogFragment.MessageDialogDismissListener messageDismissListener = new MessageDialogFragment.MessageDialogDismissListener() {
            @Override
            public void dialogClosed() {
                HomeActivity.actionBar.selectTab(HomeActivity.actionBar.getTabAt(0));
                TransferConfirmationActivity.this.finish();
            }
        };

        super.passcodeEntered(passcode);

        MAMClient.instance().transfer(this.getApplication(), passcode, transferBalanceQuoteResponse, new SuccessHandlers.OnTransferComplete() {
            @Override
            public void onSuccess(CardPaymentResult cardPaymentResult) {
                // Sends two analytics events under the same category and action: first the
                // currency pair, then "Success".
                AnalyticsTrackerUtilities.trackEvent(mFirebaseAnalytics, "Transaction", "Transfer", String.format("From %s to %s",   transferBalanceQuoteResponse.getSourceAmount().getCurrencyCode(), transferBalanceQuoteResponse.getDestinationAmount().getCurrencyCode()));
                AnalyticsTrackerUtilities.trackEvent(mFirebaseAnalytics, "Transaction", "Transfer", "Success");
                TransferConfirmationActivity.this.showMessageDialog(TransferConfirmationActivity.this.getString(R.string.transfer_success_prompt), TransferConfirmationActivity.this.getString(R.string.transfer), messageDismissListener);
            }
        }, new AppClientErrorHandler() {
            @Override
            public void onAppClientError(AppClientError appClientError) {

                // SystemError logs its throwable and ServerError logs its server detail. Other
                // error types are not logged, but the same failure dialog is shown for all of
                // them.
                if (appClientError instanceof SystemError) {
                    Crashlytics.logException(((SystemError) appClientError).getThrowable());
                } else if (appClientError instanceof ServerError) {
                    Crashlytics.log(((ServerError) appClientError).getServerErrorDetail());
                }

                TransferConfirmationActivity.this.showMessageDialog(TransferConfirmationActivity.this.getString(R.string.transfer_failed_prompt), TransferConfirmationActivity.this.getString(R.string.transfer), messageDismissListener);

            }
        });
    }

    @Override
    public void passcodeDialogClosed() {
        View v = findViewById(R.id.content_layout);
        protectScreenAndShowProgressIndicator(v, false);
        // Clears the inherited reference to the dialog that has just closed.
        passcodeDialog = null;
    }



}
