/*
 * Stand-in for the Urban Airship 2.x push library, which no registry serves (push can't be had
 * here): only the members the SDK calls.
 */
package com.urbanairship.push;

/** The layout and icons a push notification is built from. */
public class CustomPushNotificationBuilder {

    public int layout;
    public int layoutIconDrawableId;
    public int statusBarIconDrawableId;
    public int layoutIconId;
    public int layoutMessageId;
    public int layoutSubjectId;
    public int constantNotificationId;
}
