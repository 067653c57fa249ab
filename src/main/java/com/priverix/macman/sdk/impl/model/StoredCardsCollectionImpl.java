/*
 * Holds the list of stored cards read from JSON under storedCards and offers a count, indexed
 * access and the list itself.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.StoredCard;
import com.priverix.macman.sdk.model.StoredCardsCollection;

import java.util.List;

public final class StoredCardsCollectionImpl implements StoredCardsCollection {
    
	@JsonProperty("storedCards")
    private List<StoredCard> storedCards;

    /**
     * Private, so outside code cannot construct one; Jackson can still call it through reflection.
     */
    private StoredCardsCollectionImpl() {
    }

    @Override
    @JsonIgnore(true)
    public int getNumberOfCards() {
        // A missing storedCards key leaves the list null, which counts as zero cards.
        return storedCards != null ? storedCards.size() : 0;
    }

    @Override
    @JsonIgnore(true)
    public StoredCard getCardAt(int index) {
        // Requires a non-null list and an index from 0 to getNumberOfCards() - 1; otherwise the
        // call throws.
        return storedCards.get(index);
    }

    @Override
    @JsonIgnore(true)
    public final List<StoredCard> getStoredCards() {
        return storedCards;
    }

    @Override
    @JsonIgnore(true)
    public String toString() {
        return CustomObjectMapper.toString(this);
    }
}
