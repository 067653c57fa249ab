/*
 * StoredCard entries, reachable as a list, by index or by count.
 */
package com.priverix.macman.sdk.model;

import java.util.List;

public interface StoredCardsCollection {
	public List<StoredCard> getStoredCards();
	public StoredCard getCardAt(int index);	
	public int getNumberOfCards();

}
