/*
 * Filters the cards of a single-account result by status code and returns each match as a Card
 * built from its PAN and serial. The named helpers pass fixed codes to the array form of
 * getCardsWithStatus, which walks the card list of the one account that getCardInfo allows.
 */
package com.priverix.mobileaccountmanagement.activities;

import com.priverix.macman.sdk.impl.model.AccountImpl;
import com.priverix.macman.sdk.impl.model.CardInfoImpl;
import com.priverix.macman.sdk.model.Account;
import com.priverix.macman.sdk.model.AccountDetailV4Result;
import com.priverix.macman.sdk.model.Card;
import com.priverix.macman.sdk.model.CardInfo;

import java.util.ArrayList;
import java.util.List;

public class CardManagementHelper {
	public static final String STOP_CARD_REASON_BLOCK_CARD = "OTHER";

	public static Card[] getActiveCards(final AccountDetailV4Result info) {
		return getCardsWithStatus(info, "A");
	}

	public static Card[] getBlockedCards(final AccountDetailV4Result info) {
		return getCardsWithStatus(info, "B");
	}

	public static Card[] getActiveAndInactiveCards(final AccountDetailV4Result info) {
		return getCardsWithStatus(info, new String [] {"A", "I"});
	}

	public static Card[] getCardsWithStatus(final AccountDetailV4Result info, final String status) {
		return getCardsWithStatus(info, new String [] {status});
	}

	public static Card[] getCardsWithStatus(final AccountDetailV4Result info, final String [] statuses) {
		final ArrayList<Card> result = new ArrayList<>();
		final List<CardInfoImpl> cardInfo = getCardInfo(info);
		for (int i=0; i<cardInfo.size(); i++) {
			final CardInfo card = cardInfo.get(i);
			final String cardNumber = card.getCardPan();
			final String cardSerial = card.getCardSerial();
			final String cardStatus = card.getStatus();
			// A card is added once for each matching entry, so a status listed twice in statuses
			// yields that card twice. When nothing matches, the returned array is empty.
			for(int j = 0; j < statuses.length; ++j) {
				if(statuses[j].equals(cardStatus)) {
					result.add(new Card(cardNumber, cardSerial));
				}
			}
		}
		return result.toArray(new Card[0]);
	}

	private static List<CardInfoImpl> getCardInfo(AccountDetailV4Result info) {
		List<AccountImpl> accounts = info.getAccounts();
		// A result with zero or several accounts is rejected with an exception rather than picking
		// one.
		if (accounts.size() != 1) {
			throw new UnsupportedOperationException("Need exactly 1 account");
		}
		Account account = accounts.get(0);
		return account.getCardInfo();
	}
}
