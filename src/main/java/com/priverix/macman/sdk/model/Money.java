package com.priverix.macman.sdk.model;

/**
 * Represents a currency amount and abbreviation
 */
public interface Money {
	/**
	 * The amount is held as a string, so callers parse it themselves.
	 */
	public String getAmount();
	public void setAmount(String amount);
	public String getCurrencyCode();
	public void setCurrencyCode(String currencyCode);
}
