/*
 * Base for screens that act on one chosen card. Subclasses supply the layout, which cards to list
 * and the message resources. onCreate locks the screen while FetchCardsWorker loads the account,
 * then fills the card spinner or shows the no-cards state with Continue disabled. An operation
 * that a subclass registers through setCardOp is cancelled on pause and cleared by handleError.
 * handleError fills authentication failures with the number of sign-in attempts left and switches
 * to the sign-in flow when none remain. getCardPayload builds the {"account":{"cardSerial":...}}
 * body that identifies the chosen card.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.macman.sdk.model.AccountDetailV4Result;
import com.priverix.macman.sdk.model.Card;
import com.priverix.mobileaccountmanagement.R;

import java.util.Formatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for screens that act on one existing card. It loads the account, lists the cards the
 * subclass picks in a spinner, cancels an outstanding card operation on pause and the card fetch
 * at destroy.
 */
public abstract class AbstractCardManagementExistingCardActivity extends MobileAccountManagementActivity {
    /**
     * One worker per screen. Its fetch starts in onCreate and is cancelled in onDestroy.
     */
    private FetchCardsWorker fetchCardsWorker = new FetchCardsWorker();

    private View continueButton;
    private View cancelButton;

    /**
     * The card operation currently in flight. Subclasses set it through setCardOp, handleError
     * sets it to null and onPause cancels it.
     */
    private AppClientOperation cardOp;

    protected abstract int getViewId();
    /**
     * Picks the account's cards that this screen acts on. An empty array leads to the no-cards
     * state.
     */
    protected abstract Card[] getRelevantCards(AccountDetailV4Result result);
    protected abstract int getNoCardsMessageId();
    /**
     * Format string for authentication failures. handleError formats it with one argument, the
     * number of sign-in attempts left.
     */
    protected abstract int getUnsuccessfulMessageId();
    public abstract void onClickContinueButton(View v);

    /**
     * Runs at the end of onCreate, after the fetch has been started, so the spinner may not be
     * filled yet.
     */
    protected void setup() {};

    protected void addAdditionalPayload(JSONObject jsonObject) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two button lookups must follow setContentView and come before the first
        // protectScreenAndShowProgressIndicator call, because that override enables or disables
        // both buttons.
        setContentView(getViewId());

        continueButton = findViewById(R.id.continue_button);
        cancelButton = findViewById(R.id.cancel_button);

        // Locks the content and disables both buttons until the fetch reports success or an error.
        protectScreenAndShowProgressIndicator(findViewById(R.id.content_layout), true);

        fetchCardsWorker.fetch(getApplication(), new SuccessHandlers.OnCardManagementFetchCardsComplete() {
            @Override
            public void onSuccess(AccountDetailV4Result account) {
                Card relevantCards[] = getRelevantCards(account);

                if (relevantCards.length > 0) {
                    setDropDownList(relevantCards, R.id.card_spinner);
                    protectScreenAndShowProgressIndicator(findViewById(R.id.content_layout), false);
                } else {
                    String noCardsMessage = getString(getNoCardsMessageId());
                    showError(noCardsMessage);
                    // hide the select card header and spinner view
                    findViewById(R.id.select_card_header).setVisibility(View.GONE);
                    findViewById(R.id.card_spinner).setVisibility(View.GONE);
                    protectScreenAndShowProgressIndicator(findViewById(R.id.content_layout), false);

                    // Must come after the unlock on the line above, since unlocking re-enables
                    // Continue. Keeping it disabled stops getSelectedCard from being used on a
                    // hidden, empty spinner.
                    continueButton.setEnabled(false);
                }
            }
        }, new AppClientErrorHandler() {
            @Override
            public void onAppClientError(AppClientError appClientError) {
                protectScreenAndShowProgressIndicator(findViewById(R.id.content_layout), false);

                handleError(appClientError);

                // Same ordering as in the no-cards branch: Continue is disabled again after the
                // unlock has re-enabled it.
                continueButton.setEnabled(false);
            }
        });

        setup();
    }

    /**
     * Locks the screen before returning RESULT_CANCELED to the calling activity.
     */
    public void onClickCancelButton(View view) {
        protectScreenAndShowProgressIndicator(findViewById(R.id.content_layout), true);
        returnResultToCallingActivity(Activity.RESULT_CANCELED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Does not call super, so it records optionsMenu itself, which showProgressIndicator
        // needs.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.progress_with_no_refresh, menu);
        return true;
    }

    protected Card getSelectedCard() {
        Spinner spinner = (Spinner) findViewById(R.id.card_spinner);
        // Returns null when the spinner has no adapter or no selection, for example when no cards
        // were found.
        return (Card) spinner.getSelectedItem();
    }

    protected void handleError(AppClientError appClientError) {
        // Cleared first so that onPause does not cancel an operation that has already failed.
        cardOp = null;
        String message = getString(R.string.unable_to_complete_server_request);

        // Only authentication errors replace the generic message with the formatted attempts-left
        // text. The Formatter is closed in finally even if formatting throws.
        if (appClientError.getType() == AppClientError.TYPE.AUTHENTICATION) {
            String msg = getString(getUnsuccessfulMessageId());
            Formatter formatter = new Formatter();
            try {
                message = formatter.format(msg, MAMClient.instance().numberOfSigninAttemptsLeft()).toString();
            }
            finally {
                formatter.close();
            }
        }

        if (appClientError instanceof SystemError) {
            Crashlytics.logException(((SystemError) appClientError).getThrowable());
        } else if (appClientError instanceof ServerError) {
            Crashlytics.log(((ServerError) appClientError).getServerErrorDetail());
        }

        // When no sign-in attempts remain, the user is sent to the sign-in screen instead of
        // seeing the message.
        if (MAMClient.instance().numberOfSigninAttemptsLeft() == 0) {
            displaySignInActivityWhenPasscodeIsBlocked();
        } else {
            showError(message);
        }
    }

    @Override
    protected void protectScreenAndShowProgressIndicator(View v, boolean showProgressIndicator) {
        // Both buttons stay disabled exactly while the progress indicator shows, so a caller that
        // wants a button left disabled must set that after calling this.
        super.protectScreenAndShowProgressIndicator(v, showProgressIndicator);
        continueButton.setEnabled(!showProgressIndicator);
        cancelButton.setEnabled(!showProgressIndicator);
    }

    /**
     * An empty message hides the label, which is how onResume clears old errors.
     */
    private void showError(String message) {
        System.err.println(message);
        TextView errorMessage = (TextView) findViewById(R.id.errorMessage);
        errorMessage.setText(message);
        if (message.isEmpty()) {
            errorMessage.setVisibility(View.GONE);
        } else {
            errorMessage.setVisibility(View.VISIBLE);
        }
    }

    private void setDropDownList(Card cards[], int viewId) {
        Spinner dropdown = (Spinner) findViewById(viewId);
        // The ArrayAdapter labels each entry with Card.toString().
        ArrayAdapter<Card> adapter = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item_layout, cards);
        dropdown.setAdapter(adapter);
    }

    /**
     * Builds {"account":{"cardSerial": serial}}. A JSONException is logged, and the partly filled
     * payload is still returned.
     */
    protected JSONObject getCardPayload(Card card) {
        JSONObject payload = new JSONObject();
        JSONObject account = new JSONObject();

        try {
            account.put("cardSerial", card.getSerial());
            payload.put("account", account);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }

        return payload;
    }

    protected void setCardOp(AppClientOperation cardOp) {
        this.cardOp = cardOp;
    }

    @Override
    protected void onResume() {
        super.onResume();
        showError("");
    }

    @Override
    protected void onPause() {
        // Cancels pending work so its callbacks do not reach a paused screen. The card fetch runs
        // only once, from onCreate, so it is left to finish and cancelled at onDestroy instead.
        if (cardOp != null) cardOp.cancel();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (fetchCardsWorker != null) fetchCardsWorker.cancel();
        super.onDestroy();
    }
}
