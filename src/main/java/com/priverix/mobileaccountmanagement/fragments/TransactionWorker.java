/*
 * Wraps one MAMClient transaction-history request so that it can be cancelled later. fetch stores
 * the returned operation handle, and cancel cancels that handle and clears it.
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.app.Application;

import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.model.TransactionParameters;

class TransactionWorker {

    private AppClientOperation getTransactionsOperation;

    public void fetch(Application app, TransactionParameters transactionParameters,
					  SuccessHandlers.OnGetTransactionHistory onSuccess, AppClientErrorHandler onError) {
		getTransactionsOperation = MAMClient.instance().getTransactionHistory(app, transactionParameters, onSuccess, onError);
	}

    public void cancel() {
        // When no request is stored, cancel does nothing, so calling it more than once is
        // harmless.
        if (getTransactionsOperation != null) {
            getTransactionsOperation.cancel();
            getTransactionsOperation = null;
        }
    }
}
