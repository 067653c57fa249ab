/*
 * Stand-in for the Urban Airship 2.x push library, which no registry serves (push can't be had
 * here): only the members the SDK calls.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMPushReceiver extends BroadcastReceiver {

    /**
     * Ignores every broadcast, unlike the library's receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
