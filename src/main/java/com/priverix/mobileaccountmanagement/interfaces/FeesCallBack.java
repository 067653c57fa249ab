package com.priverix.mobileaccountmanagement.interfaces;

/**
 * Notified when fees load; this interface has no failure callback.
 */
public interface FeesCallBack {

    /**
     * Called when the fees have been loaded successfully.
     */
    void onSuccess();
}
