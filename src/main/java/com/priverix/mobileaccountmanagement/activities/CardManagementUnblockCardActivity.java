/*
 * Unblocks one of the account's cards with status "B". The inherited screen lists them, and
 * continue sends the selected card's payload to MAMClient.unblockCard after the inherited
 * addAdditionalPayload runs. The screen stays covered while the call runs. Success calls
 * showMessageDialogAndFinishActivity with the unblock messages; failure uncovers the screen and
 * calls handleError.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.view.View;

import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.model.AccountDetailV4Result;
import com.priverix.macman.sdk.model.Card;
import com.priverix.mobileaccountmanagement.R;

import org.json.JSONObject;

public class CardManagementUnblockCardActivity extends AbstractCardManagementExistingCardActivity {
	@Override protected Card[] getRelevantCards(final AccountDetailV4Result info) {
		return CardManagementHelper.getBlockedCards(info);
	}

	@Override public void onClickContinueButton(final View view) {
		protectScreenAndShowProgressIndicator(findViewById(R.id.content_layout), true);
		final Card selectedCard = getSelectedCard();
		final JSONObject cardPayload = getCardPayload(selectedCard);
		// This class does not override addAdditionalPayload, so the base version runs and no stop
		// reason is set here, unlike in the block flow.
		addAdditionalPayload(cardPayload);
		setCardOp(MAMClient.instance().unblockCard(
				getApplication(),
				cardPayload.toString(),
				new SuccessHandlers.OnCardManagementUnblockCardComplete() {
					@Override public void onSuccess() {
						showMessageDialogAndFinishActivity(getString(R.string.unblock_card_successful),
														   getString(R.string.card_management_unblock_card_activity_label));
					}
				},
				new AppClientErrorHandler() {
					@Override public void onAppClientError(final AppClientError error) {
						// The screen is uncovered only on error; the success path shows its dialog
						// over the still covered screen.
						protectScreenAndShowProgressIndicator(CardManagementUnblockCardActivity.this.findViewById(R.id.content_layout), false);
						handleError(error);
					}
				}
		));
	}

	@Override protected int getViewId() {
		return R.layout.card_management_unblock_card_activity;
	}

	@Override protected int getNoCardsMessageId() {
		return R.string.unblock_card_no_cards_available;
	}

	@Override protected int getUnsuccessfulMessageId() {
		return R.string.unblock_card_unsuccessful;
	}
}
