/*
 * Runs a one-shot inactivity timer that posts a callback on the main thread once the timeout
 * elapses. start registers a receiver for a broadcast action and schedules that broadcast through
 * AlarmManager. The receiver calls stop before posting the callback, so the callback runs once per
 * start. reset restarts a running timer, and stop undoes both the registration and the alarm.
 */
package com.priverix.macman.sdk.impl.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;

public final class InactivityController {

    Context context;
    Runnable _callback;
    PendingIntent pintent;
    BroadcastReceiver receiver;
    /**
     * Read at each start, so setInactivityTimeout only affects the next start or reset.
     */
    long timeoutSeconds;

    public InactivityController(Runnable callback, long timeoutSeconds, Context context) {
        _callback = callback;
        this.timeoutSeconds = timeoutSeconds;
        this.context = context;
    }

    public void reset() {
        // A stopped timer stays stopped; reset never starts one.
        if (!isRunning()) {
            return;
        }
        stop();
        start();
    }

    public void start() {
        final String action = "com.priverix.macman.sdk.impl.util";

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stop();
                // The callback is posted to the main looper rather than run inside onReceive.
                new Handler(context.getMainLooper()).post(_callback);
            }
        };

        context.registerReceiver(receiver, new IntentFilter(action));
        // The same action and request code give an equal PendingIntent, which is what the cancel
        // in stop matches.
        pintent = PendingIntent.getBroadcast(context, 0, new Intent(action), 0);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime with wakeup fires even while the device sleeps; e.g. 300 seconds
        // schedules the alarm 300000 ms from now.
        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeoutSeconds * 1000, pintent);
    }

    public void stop() {
        if (receiver != null) {
            try {
                // Any unregister failure is ignored, so the alarm is still cancelled and both
                // fields are still cleared.
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
        if (pintent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pintent);
        }
        pintent = null;
        receiver = null;
    }

    public boolean isRunning() {
        // A non-null receiver serves as the running flag; stop clears it.
        return receiver != null;
    }

    public void setInactivityTimeout(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

}
