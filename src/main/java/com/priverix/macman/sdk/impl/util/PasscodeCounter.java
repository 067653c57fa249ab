/*
 * Counts failed passcode attempts up to a fixed limit of three and keeps the count in a private
 * app file through Java serialization. failedLogin and resetPasscodeCounter each write the whole
 * object back, and loadFromFile reads it back, reattaching the Context that serialization skips. A
 * missing or unreadable file yields a fresh zero count that is written straight away.
 * resetToFactorySettings deletes the file, so the next load starts from zero.
 */
package com.priverix.macman.sdk.impl.util;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.impl.http.IOUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PasscodeCounter implements Serializable{

    /**
     * Changing this makes existing counter files unreadable, and loadFromFile then falls back to a
     * zero count.
     */
    private static final long serialVersionUID = 7562886795447075174L;
    final private static int maxLoginCounter = 3;
    final private static String PASSCODE_COUNTER_FILENAME = "loginCounter";

    private int passcodeCounter;
    /**
     * Transient because a Context can't be serialized; loadFromFile sets it after reading.
     */
    transient private Context _context;

    public PasscodeCounter(Context context) {
        passcodeCounter = 0;
        _context = context;
    }

    public void failedLogin() {
        this.passcodeCounter++;

        // The clamp holds the count at the limit: from 2, a failure gives 3, and further failures
        // stay at 3, so the attempts left never drop below zero.
        if (passcodeCounter >= maxLoginCounter) {
            passcodeCounter = maxLoginCounter;
        }

        persistMe();
    }

    public boolean reachedMaxCount() {
        // Equality is enough because failedLogin never lets the count pass the limit.
        return passcodeCounter == maxLoginCounter;
    }

    public void persistMe() {
        ObjectOutputStream os = null;
        FileOutputStream fos = null;
        try {
            // The file is overwritten with the current state on each call.
            fos = _context.openFileOutput(PASSCODE_COUNTER_FILENAME, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(this);
        } catch (Exception e) {
            // A write failure is only logged; the in-memory count keeps its new value.
            Crashlytics.logException(e);
        } finally{
            IOUtils.closeQuietly(fos);
        }

    }

    public void resetPasscodeCounter() {
        passcodeCounter = 0;
        persistMe();
    }

    public int numberOfPasscodeAttemptsLeft() {
        // E.g. after one failure, 3 - 1 = 2 attempts are left.
        return maxLoginCounter-passcodeCounter;
    }

    public int maxNumberOfAttempts() {
        return maxLoginCounter;
    }

    public static void resetToFactorySettings(final Context context) {
        context.deleteFile(PASSCODE_COUNTER_FILENAME);
    }

    public static PasscodeCounter loadFromFile(Context context) {
        PasscodeCounter ret = null;
        ObjectInputStream is = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(PASSCODE_COUNTER_FILENAME);
            is = new ObjectInputStream(fis);
            ret = (PasscodeCounter)is.readObject();
            // A file that holds a null object is treated the same as a corrupt one.
            if (null != ret) {
                ret._context = context;
            } else {
                throw new InvalidObjectException(PASSCODE_COUNTER_FILENAME + " invalid");
            }

        } catch (Exception e) {
            // A missing file is the normal first-run case and isn't logged.
            if (!(e instanceof FileNotFoundException)) {
                Crashlytics.logException(e);
            }
            //assume new install or corrupt file so set to defaults
            ret = new PasscodeCounter(context);
            // Writing the defaults means the next load finds a valid file.
            ret.persistMe();
        } finally{
            IOUtils.closeQuietly(fis);
        }
        return ret;
    }
}
