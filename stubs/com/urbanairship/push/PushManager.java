/*
 * Stand-in for the Urban Airship 2.x push library, which no registry serves (push can't be had
 * here): only the members the SDK calls.
 */
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class PushManager {

    /** Broadcast to the intent receiver when a push arrives, with EXTRA_ALERT and EXTRA_SUBJECT. */
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
    /** Broadcast to the intent receiver when the user opens a push notification. */
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_SUBJECT = "com.urbanairship.push.SUBJECT";

    private static final PushManager INSTANCE = new PushManager();

    private boolean pushEnabled;
    private Set<String> tags = new HashSet<String>();
    private CustomPushNotificationBuilder notificationBuilder;
    private Class<?> intentReceiver;

    public static PushManager shared() {
        return INSTANCE;
    }

    /**
     * Only sets a flag, unlike the library, which starts registering for push. Nothing in this
     * stub ever sends the push broadcasts named above.
     */
    public static void enablePush() {
        INSTANCE.pushEnabled = true;
    }

    public void setTags(Set<String> tags) {
        this.tags = new HashSet<String>(tags);
    }

    public void setNotificationBuilder(CustomPushNotificationBuilder builder) {
        this.notificationBuilder = builder;
    }

    public void setIntentReceiver(Class<?> receiver) {
        this.intentReceiver = receiver;
    }
}
