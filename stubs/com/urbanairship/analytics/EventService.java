/*
 * Stand-in for the Urban Airship 2.x push library, which no registry serves (push can't be had
 * here): only the members the SDK calls.
 */
package com.urbanairship.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EventService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
