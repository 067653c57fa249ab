/*
 * Starts an account fetch through MAMClient.instance() and keeps the returned operation, so a
 * later cancel() can stop it.
 */
package com.priverix.mobileaccountmanagement.workers.common;

import android.app.Application;

import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;

public class FetchAccountsWorker {

    private AppClientOperation fetchAccountOperation;

    public void fetch(
        Application application,
        SuccessHandlers.OnFetchAccountsComplete completeListener,
        AppClientErrorHandler errorHandler
    ) {
        // Replaces any held operation without cancelling it, so cancel() reaches only the most
        // recent fetch.
        fetchAccountOperation = MAMClient.instance().fetchAccounts(application, completeListener,
            errorHandler);
    }

    public void cancel() {
        if (fetchAccountOperation != null) {
            fetchAccountOperation.cancel();
            // Clearing the reference makes a second cancel() do nothing instead of cancelling the
            // same operation again.
            fetchAccountOperation = null;
        }
    }
}
