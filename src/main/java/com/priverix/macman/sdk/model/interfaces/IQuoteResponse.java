/*
 * Currency-exchange quote: source and destination amounts as Money, with the rate kept as a
 * string.
 */
package com.priverix.macman.sdk.model.interfaces;

import com.priverix.macman.sdk.model.Money;

public interface IQuoteResponse {
    Money getSourceAmount();
    Money getDestinationAmount();
    String getFxRate();
}
