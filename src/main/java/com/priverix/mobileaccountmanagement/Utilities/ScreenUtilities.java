/*
 * Reports background by finding this process's pid among ActivityManager's running processes and
 * testing its importance. A non-interactive screen is checked first and counts as not background.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.Process;

import java.util.List;

public class ScreenUtilities {

    /**
     * True when another app is in front of this one. Moving between the app's own screens keeps
     * its process in the foreground, so that is not background, and neither is the screen being
     * off. Safe to call from any thread.
     */
    public static boolean isApplicationInBackground(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isInteractive()) {
            // Because this check comes first, a screen that is off never reports background.
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    // Only exactly IMPORTANCE_FOREGROUND counts as in front; visible or
                    // foreground-service importance counts as background.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // A null list, or no entry for this pid, is taken as foreground.
        return false;
    }
}
