/*
 * Wraps a stored-card collection. Only cards with status A are kept for position lookups and
 * counts, while the nickname of every card, active or not, is recorded in upper case.
 */
package com.priverix.mobileaccountmanagement.data;

import com.priverix.macman.sdk.model.StoredCard;
import com.priverix.macman.sdk.model.StoredCardsCollection;

import java.util.ArrayList;
import java.util.List;

public class StoredCards implements StoredCardsCollection
{
	private static final String ACTIVE_CARD = "A";
	private ArrayList<StoredCard> activeCards= new ArrayList<StoredCard>();
	private ArrayList<String> existingNickNames = new ArrayList<String>();
	
	public StoredCards(final StoredCardsCollection storedCards)
	{
		List<StoredCard> cards= storedCards.getStoredCards();
		for(StoredCard storedCard : cards)
		{
			if (storedCard.getStatus().equals(ACTIVE_CARD))
			{
				activeCards.add(storedCard);
			}
			// Inactive cards' nicknames are included so a new nickname can be checked against all
			// existing ones. Upper-cased, as NicknameEditField upper-cases the input it compares.
			existingNickNames.add(storedCard.getNickname().toUpperCase());
		}
	}
	
	/**
	 * Returns null when there are no active cards; otherwise the position must be from 0 to
	 * getNumberOfCards minus one.
	 */
	@Override
	public StoredCard getCardAt(int position)
	{
		if (activeCards.size() == 0)
			return null;
		else
			return activeCards.get(position);
	}

	@Override
	public int getNumberOfCards()
	{
		return activeCards.size();
	}

	public ArrayList<String> existingNickNames()
	{
		return existingNickNames;
	}

	/**
	 * Returns the filtered active list itself, not the original collection.
	 */
	@Override
	public List<StoredCard> getStoredCards() 
	{
		return activeCards;
	}
}
