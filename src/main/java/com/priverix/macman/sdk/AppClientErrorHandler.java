package com.priverix.macman.sdk;

import com.priverix.macman.sdk.error.AppClientError;

/**
 * An interface implemented by the developer to receive callback in case of an error.
 *
 * @see AppClient
 */
public interface AppClientErrorHandler {

    /**
     * Called when an error occurs.
     *
     * @param error {@code AppClientError} object
     */
    void onAppClientError(AppClientError error);
}
