/*
 * Stand-in for the Urban Airship 2.x push library, which no registry serves (push can't be had
 * here): only the members the SDK calls.
 */
package com.urbanairship;

public class Logger {

    /** The library's log level; android.util.Log levels. */
    public static int logLevel = android.util.Log.INFO;
}
