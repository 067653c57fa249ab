/*
 * Stand-in for the Urban Airship 2.x push library, which no registry serves (push can't be had
 * here): only the members the SDK calls.
 */
package com.urbanairship;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Takes off with the app's autopilot class, named by the manifest meta-data
 * com.urbanairship.autopilot.
 */
public abstract class Autopilot {

    static final String AUTOPILOT_META_DATA = "com.urbanairship.autopilot";

    public abstract void execute(Application application);

    private static boolean takingOff;

    /** Runs the app's autopilot; a takeoff already under way is not started again. */
    public static synchronized void automaticTakeOff(Application application) {
        if (takingOff) {
            return;
        }
        takingOff = true;
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            String className = info.metaData == null ? null : info.metaData.getString(AUTOPILOT_META_DATA);
            if (className != null) {
                ((Autopilot) Class.forName(className).newInstance()).execute(application);
            }
        } catch (Exception e) {
            android.util.Log.e("UrbanAirship", "autopilot failed", e);
        } finally {
            takingOff = false;
        }
    }
}
