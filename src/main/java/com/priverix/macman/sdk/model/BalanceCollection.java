/*
 * Read-only set of balances for one account number, offered both as lists and by index.
 */
package com.priverix.macman.sdk.model;

import java.util.List;

public interface BalanceCollection {

    String getAccountNumber();

    List<Balance> getBalances();

    List<Balance> getActiveBalances();
    
    Balance balanceAt(int index);

    int numberOfBalances();

}
