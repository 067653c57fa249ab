package com.priverix.mobileaccountmanagement.interfaces;

/**
 * Callback for requesting pages of transaction history.
 */
public interface TransactionHistoryCallback {

    /**
     * Request the next page of transaction data.
     */
    void getNextPage();

    /**
     * Returns the current active page of transactions the user has been
     * viewing in history.
     */
    int currentPage();
}
