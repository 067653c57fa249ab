/*
 * Read-only summary of a saved card: type, PAN digits, expiry, status, nickname.
 */
package com.priverix.macman.sdk.model;

public interface StoredCard {
	public String getCardType();
	public String getPanDigits();
	public String getExpiryDate();
	public String getStatus();
	public String getNickname();
}
