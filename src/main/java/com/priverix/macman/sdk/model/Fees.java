/*
 * Indexed fee list, read by index using the count from getNumberOfFees.
 */
package com.priverix.macman.sdk.model;

public interface Fees {

    int getNumberOfFees();

    Fee getFeeAt(int index);

}
