/*
 * Stand-in for Square's Whorlwind fingerprint-storage library, which no registry serves: the
 * members the app calls, over the platform's FingerprintManager. Values are kept as they are
 * given, with no key-store encryption (a device's key store isn't available here).
 */
package com.squareup.whorlwind;

import okio.ByteString;

/** One step of a read: waiting for a finger, an error, or the value. */
public final class ReadResult {

    public enum ReadState {
        NEEDS_AUTH, AUTHORIZATION_ERROR, RECOVERABLE_ERROR, UNRECOVERABLE_ERROR, READY
    }

    public final ReadState readState;
    public final CharSequence message;
    public final ByteString value;

    ReadResult(ReadState readState, CharSequence message, ByteString value) {
        this.readState = readState;
        this.message = message;
        this.value = value;
    }
}
