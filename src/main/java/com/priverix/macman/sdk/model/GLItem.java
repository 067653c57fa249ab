/*
 * Read-only item exposing a fee flag, GL code, amount and currency code.
 */
package com.priverix.macman.sdk.model;

public interface GLItem {
	boolean isAFee();
	String getGlCode();
	String getAmount();
	String currencyCode();
}
