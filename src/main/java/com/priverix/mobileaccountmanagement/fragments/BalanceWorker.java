package com.priverix.mobileaccountmanagement.fragments;

import android.app.Application;

import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;

/**
 * Extract the getting of balances into this worker to reduce the amount of duplicate code in the fragments that fetch
 * balances.
 * It takes a success callback and an error callback, and keeps the running operation so that it can be cancelled.
 */
class BalanceWorker {
  /**
   * Holds only the latest operation.
   */
  private AppClientOperation getBalanceOperation;

  public void fetch(Application appContext,
                    SuccessHandlers.OnGetBalance onSuccess,
                    AppClientErrorHandler onError){
    // A second fetch replaces the stored operation, so cancel then reaches only the newest one.
    getBalanceOperation = MAMClient.instance().getBalances(appContext, onSuccess, onError);
  }

  public void cancel(){
    if (null != getBalanceOperation) {
      getBalanceOperation.cancel();
      // Clearing the reference makes repeated cancel calls do nothing.
      getBalanceOperation = null;
    }
  }
}
