/*
 * One fee: its category, a percentage as a float, and a fixed Money amount.
 */
package com.priverix.macman.sdk.model;

public interface Fee {

    String getCategory();

    float getPercentageFeeValue();

    Money getFixedFeeValue();

}
