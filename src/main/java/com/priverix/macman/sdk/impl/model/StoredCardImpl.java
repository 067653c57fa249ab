/*
 * Read-only value object for one stored card: five string fields with getters and no setters, so
 * they stay null unless something writes the private fields directly. toString renders the card as
 * JSON.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.StoredCard;

public final class StoredCardImpl implements StoredCard {
   
	private String expiryDate;
    private String panDigits;
    private String nickname;
    private String status;
    private String cardType;

    /**
     * Gives a mapper a way to create an empty instance before filling its fields.
     */
    public StoredCardImpl() {
    }

    @Override
    public String getExpiryDate() {
        return this.expiryDate;
    }

    @Override
    public String getPanDigits() {
        return this.panDigits;
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public String getCardType() { return cardType;}

    @Override
    @JsonIgnore(true)
    public String toString() {
        return CustomObjectMapper.toString(this);
    }
}
