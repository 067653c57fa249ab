package com.priverix.mobileaccountmanagement.interfaces;

import com.priverix.macman.sdk.model.BalanceCollection;

/**
 * Represents a listener for balance updates.
 */
public interface BalanceListener {
    /**
     * Receives a new balances object.
     *
     * @param  balancesCollection   A new balances object of the account.
     */
    void balancesUpdated(BalanceCollection balancesCollection);

    /**
     *  Sets the default selected value.
     * @param selectedValue the default selectedValue.
     */
    void setSelectedValue(String selectedValue);
}
