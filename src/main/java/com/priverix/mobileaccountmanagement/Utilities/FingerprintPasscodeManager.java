/*
 * Stores a passcode for fingerprint unlock. Whorlwind encrypts it under a keystore alias and keeps
 * it in a private SharedPreferences file. Writes and reads run on the io scheduler, and read
 * results are delivered to the main thread. setPasscode with null removes the entry directly from
 * the preferences file, and isPasscodeAvailable only checks whether that entry exists.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.whorlwind.ReadResult;
import com.squareup.whorlwind.SharedPreferencesStorage;
import com.squareup.whorlwind.Whorlwind;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okio.ByteString;

public class FingerprintPasscodeManager {

    private static final String PASSCODE_SHARED_PREFERENCES_NAME = "fingerprint_passcode";
    private static final String PASSCODE_SHARED_PREFERENCES_ENTRY_NAME = "encrypted_fingerprint_passcode";
    private static final String PASSCODE_KEY_ALIAS = "fingerprint_passcode_key";

    /**
     * Looks only at whether the entry exists, not whether it can still be decrypted.
     */
    public static boolean isPasscodeAvailable(Context context) {
        final SharedPreferences settings = context.getSharedPreferences(PASSCODE_SHARED_PREFERENCES_NAME,
                                                                        Context.MODE_PRIVATE);
        return settings.contains(PASSCODE_SHARED_PREFERENCES_ENTRY_NAME);
    }

    public static boolean isFingerprintSupported(Context context) {
        // Storage is passed as null here because this Whorlwind is only used to check whether the
        // device can store data securely.
        return Whorlwind.create(context, null, PASSCODE_KEY_ALIAS).canStoreSecurely();
    }

    /**
     * The caller owns the returned Disposable and must dispose it to stop receiving results.
     */
    public static Disposable getPasscode(Whorlwind whorlwindContext, Context context, Consumer<ReadResult> passcodeConsumer) {
        return whorlwindContext.read(PASSCODE_SHARED_PREFERENCES_ENTRY_NAME)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(passcodeConsumer);
    }

    public static Whorlwind getWhorlwindContext(Context context) {
        // The write and read paths must use the same storage name and key alias, or stored data
        // cannot be found.
        return Whorlwind.create(context,new SharedPreferencesStorage(context,PASSCODE_SHARED_PREFERENCES_NAME),PASSCODE_KEY_ALIAS);
    }

    public static void setPasscode(final Context context, final String passcode) {
        if(passcode == null) {
            // commit() writes at once, so isPasscodeAvailable returns false as soon as this
            // returns.
            context.getSharedPreferences(PASSCODE_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(PASSCODE_SHARED_PREFERENCES_ENTRY_NAME).commit();
        } else {
            final Whorlwind whorlwindContext = getWhorlwindContext(context);
            // The encrypted write runs later on an io thread, so isPasscodeAvailable can still
            // return false just after this call. The bare subscribe() reports neither success nor
            // failure to the caller.
            Observable.just(passcode)
                    .observeOn(Schedulers.io())
                    .flatMapCompletable(
                            new Function<String, CompletableSource>() {
                                @Override
                                public CompletableSource apply(String passcode) {
                                    return whorlwindContext.write(PASSCODE_SHARED_PREFERENCES_ENTRY_NAME, passcode != null ? ByteString.encodeUtf8(passcode) : null);
                                }
                            }
                    ).subscribe();
        }
    }
}
