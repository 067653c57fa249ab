/*
 * Stand-in for Square's Whorlwind fingerprint-storage library, which no registry serves: the
 * members the app calls, over the platform's FingerprintManager. Values are kept as they are
 * given, with no key-store encryption (a device's key store isn't available here).
 */
package com.squareup.whorlwind;

import android.content.Context;
import android.content.SharedPreferences;

import okio.ByteString;

/** Keeps values, base64-encoded, in a private SharedPreferences file. */
public final class SharedPreferencesStorage implements Storage {

    private final SharedPreferences preferences;

    public SharedPreferencesStorage(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public ByteString get(String name) {
        String value = preferences.getString(name, null);
        return value == null ? null : ByteString.decodeBase64(value);
    }

    @Override
    public void put(String name, ByteString value) {
        preferences.edit().putString(name, value.base64()).commit();
    }

    @Override
    public void remove(String name) {
        preferences.edit().remove(name).commit();
    }
}
