/*
 * Blocks one of the account's active cards. The inherited screen lists the cards from
 * getRelevantCards, and continue sends the selected card's payload, with a stop reason added, to
 * MAMClient.blockCard. The screen stays covered by the progress indicator while the call runs.
 * Success calls showMessageDialogAndFinishActivity; failure uncovers the screen and passes the
 * error to handleError.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.model.AccountDetailV4Result;
import com.priverix.macman.sdk.model.Card;
import com.priverix.mobileaccountmanagement.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CardManagementBlockCardActivity extends AbstractCardManagementExistingCardActivity {
	@Override protected Card[] getRelevantCards(final AccountDetailV4Result info) {
		return CardManagementHelper.getActiveCards(info);
	}

	@Override protected void addAdditionalPayload(final JSONObject payload) {
		try {
			// Adds the stop reason from CardManagementHelper. If put throws, the exception is
			// logged to Crashlytics and the payload is sent without a reason.
			payload.put("reason", CardManagementHelper.STOP_CARD_REASON_BLOCK_CARD);
		} catch (final JSONException e) {
			Crashlytics.logException(e);
		}
	}

	@Override public void onClickContinueButton(final View view) {
		// Covers the content layout before the request starts; only the error handler below
		// uncovers it.
		protectScreenAndShowProgressIndicator(findViewById(R.id.content_layout), true);
		final Card selectedCard = getSelectedCard();
		final JSONObject cardPayload = getCardPayload(selectedCard);
		// Must run after getCardPayload, because it adds to the object that method returns.
		addAdditionalPayload(cardPayload);
		setCardOp(MAMClient.instance().blockCard(
				getApplication(),
				cardPayload.toString(),
				new SuccessHandlers.OnCardManagementBlockCardComplete() {
					@Override public void onSuccess() {
						showMessageDialogAndFinishActivity(getString(R.string.block_card_successful),
														   getString(R.string.card_management_block_card_activity_label));
					}
				},
				new AppClientErrorHandler() {
					@Override public void onAppClientError(final AppClientError error) {
						protectScreenAndShowProgressIndicator(CardManagementBlockCardActivity.this.findViewById(R.id.content_layout), false);
						handleError(error);
					}
				}
		));
	}

	@Override protected int getViewId() {
		return R.layout.card_management_block_card_activity;
	}

	@Override protected int getNoCardsMessageId() {
		return R.string.block_card_no_cards_available;
	}

	@Override protected int getUnsuccessfulMessageId() {
		return R.string.block_card_unsuccessful;
	}
}
