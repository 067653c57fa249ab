/*
 * Stand-in for Square's Whorlwind fingerprint-storage library, which no registry serves: the
 * members the app calls, over the platform's FingerprintManager. Values are kept as they are
 * given, with no key-store encryption (a device's key store isn't available here).
 */
package com.squareup.whorlwind;

import okio.ByteString;

/** Where values are kept, by name. */
public interface Storage {

    ByteString get(String name);

    void put(String name, ByteString value);

    void remove(String name);
}
