/*
 * Stand-in for the Urban Airship 2.x push library, which no registry serves (push can't be had
 * here): only the members the SDK calls.
 */
package com.urbanairship;

import android.app.Application;

public class UAirship {

    private static AirshipConfigOptions options;

    /**
     * Only stores the options, unlike the library.
     */
    public static synchronized void takeOff(Application application, AirshipConfigOptions airshipConfigOptions) {
        options = airshipConfigOptions;
    }

    public static synchronized void land() {
        options = null;
    }
}
