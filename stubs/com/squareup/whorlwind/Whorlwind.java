/*
 * Stand-in for Square's Whorlwind fingerprint-storage library, which no registry serves: the
 * members the app calls, over the platform's FingerprintManager. Values are kept as they are
 * given, with no key-store encryption (a device's key store isn't available here).
 */
package com.squareup.whorlwind;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Action;
import io.reactivex.functions.Cancellable;

import okio.ByteString;

/** Stores values and reads them back once a fingerprint is accepted. */
@SuppressWarnings("deprecation")
public final class Whorlwind {

    private final FingerprintManager fingerprintManager;
    private final Storage storage;

    private Whorlwind(Context context, Storage storage) {
        this.fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        this.storage = storage;
    }

    /**
     * keyAlias is ignored in this stub, unlike the library, which uses it to name its key-store
     * key.
     */
    public static Whorlwind create(Context context, Storage storage, String keyAlias) {
        return new Whorlwind(context, storage);
    }

    /** True when the device has fingerprint hardware and at least one enrolled finger. */
    public boolean canStoreSecurely() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    /** Stores the value under the name; a null value removes it. */
    public Completable write(final String name, final ByteString value) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                if (value == null) {
                    storage.remove(name);
                } else {
                    storage.put(name, value);
                }
            }
        });
    }

    /**
     * Asks for a fingerprint, then gives the stored value (READY). Nothing stored gives READY
     * with a null value; no fingerprint support gives UNRECOVERABLE_ERROR.
     */
    public Observable<ReadResult> read(final String name) {
        return Observable.create(new ObservableOnSubscribe<ReadResult>() {
            @Override
            public void subscribe(final ObservableEmitter<ReadResult> emitter) {
                if (!canStoreSecurely()) {
                    emitter.onNext(new ReadResult(ReadResult.ReadState.UNRECOVERABLE_ERROR, "No fingerprint is enrolled on this device", null));
                    emitter.onComplete();
                    return;
                }
                final ByteString value = storage.get(name);
                if (value == null) {
                    emitter.onNext(new ReadResult(ReadResult.ReadState.READY, null, null));
                    emitter.onComplete();
                    return;
                }
                final CancellationSignal cancellationSignal = new CancellationSignal();
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        cancellationSignal.cancel();
                    }
                });
                emitter.onNext(new ReadResult(ReadResult.ReadState.NEEDS_AUTH, null, null));
                // No crypto object is passed, so success only unlocks the value as stored; the
                // library decrypts it with the authenticated cipher.
                fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        emitter.onNext(new ReadResult(ReadResult.ReadState.READY, null, value));
                        emitter.onComplete();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        emitter.onNext(new ReadResult(ReadResult.ReadState.AUTHORIZATION_ERROR, null, null));
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        emitter.onNext(new ReadResult(ReadResult.ReadState.RECOVERABLE_ERROR, helpString, null));
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        emitter.onNext(new ReadResult(ReadResult.ReadState.UNRECOVERABLE_ERROR, errString, null));
                        emitter.onComplete();
                    }
                }, null);
            }
        });
    }
}
