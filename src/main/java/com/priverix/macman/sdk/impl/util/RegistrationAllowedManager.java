/*
 * Stores one yes/no flag as the presence of a marker file in the app's files directory. An
 * existing file means registration is not allowed, and no file means it is. Setting true or a
 * factory reset deletes the file; setting false creates an empty one.
 */
package com.priverix.macman.sdk.impl.util;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

public class RegistrationAllowedManager {

    private static final String REGISTRATION_ALLOWED_FILENAME = "registrationAllowed";

    public static void setRegistrationAllowed(Context context, boolean allowed) {
        if (allowed) {
            resetRegistrationAllowed(context);
        } else {
            File f = new File(context.getFilesDir() + "/" + REGISTRATION_ALLOWED_FILENAME);
            try {
                // createNewFile leaves an existing file alone, so repeating false has no further
                // effect; if creation fails, registration stays allowed.
                f.createNewFile();
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        }
    }

    public static boolean isRegistrationAllowed(Context context) {
        File f = new File(context.getFilesDir() + "/" + REGISTRATION_ALLOWED_FILENAME);
        // With no file present, the answer is allowed.
        return !f.exists();
    }

    public static void resetRegistrationAllowed(Context context) {
        context.deleteFile(REGISTRATION_ALLOWED_FILENAME);
    }

    public static void resetToFactorySettings(Context context) {
        resetRegistrationAllowed(context);
    }
}
