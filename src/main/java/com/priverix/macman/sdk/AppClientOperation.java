package com.priverix.macman.sdk;

/**
 * <p>This interface defines cancelable operation</p>
 */
public interface AppClientOperation {

    /**
     * Each MAMClient request returns one of these so the caller can stop it.
     */
    void cancel();

    boolean isCancelled();
}
