/*
 * Loads the accepted card types from the acceptable_cards raw resource when constructed and
 * answers questions about them by chopin value. Each lookup scans the list for the first card
 * whose chopin value equals the given string and returns one of its attributes. When nothing
 * matches, it falls back to false or an empty list.
 */
package com.priverix.mobileaccountmanagement.data;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.priverix.mobileaccountmanagement.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardTypesAllowed {
	
	/**
	 * Starts empty, so if parsing fails the lookups still run and simply find nothing.
	 */
	private List<CardType> cardTypesAllowed = new ArrayList<CardType>();
	private Context context;

	public CardTypesAllowed(Context context) {
		this.context = context;
		parseJSONResource();
	}

	/**
	 * 
	 * parse the acceptable_cards raw resource using jackson
	 * 
	 */
	public void parseJSONResource() {
		ObjectMapper objectMapper = new ObjectMapper();
		// Any failure, such as an unreadable resource or malformed JSON, is only reported to
		// Crashlytics, and the list held before the call is kept.
		try{
			CollectionType cardListType = objectMapper.getTypeFactory().constructCollectionType(java.util.List.class, CardType.class);
			cardTypesAllowed = objectMapper.readValue(context.getResources().openRawResource(R.raw.acceptable_cards), cardListType);
		}catch(Exception e){
			Crashlytics.logException(e);
		}
	}
	
	/**
	 * Sorts the held list in place by card name without regard to case. Positions passed to
	 * getCardAt match this order only after this method has been called.
	 */
	public List<CardType> allowedCards(){
		Collections.sort(cardTypesAllowed);
		return cardTypesAllowed;
	}

	public CardType getCardAt(int selectedPosition) {
		return cardTypesAllowed.get(selectedPosition);
	}

	public boolean isDebitCard(String selected) {
		for(CardType card : cardTypesAllowed){
    		if(card.getchopin_value().equals(selected))
    			return card.isDebitCard();
    	}
		return false;
	}

	public boolean isIssueNumber(String selected) {
		for(CardType card : cardTypesAllowed){
    		if(card.getchopin_value().equals(selected))
    			return card.getissue_number();
    	}
		return false;
	}

	public boolean isStartDate(String selected) {
		for(CardType card : cardTypesAllowed){
    		if(card.getchopin_value().equals(selected))
    			return card.getstart_date();
    	}
		return false;
	}

	/**
	 * A miss returns a new empty list rather than null, so callers can iterate over it; a hit
	 * returns the card's own list.
	 */
	public ArrayList<Integer> panLengthArray(String selected) {
		for(CardType card : cardTypesAllowed){
    		if(card.getchopin_value().equals(selected))
    			return card.getpan_length_array();
    	}
		return new ArrayList<Integer>();
	}
}
