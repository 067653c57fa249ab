/*
 * Runs the app on the host as one JUnit test. It starts the server replacements, launches
 * SplashActivity with a launcher intent, follows each activity started until none is pending, and
 * then prints which activity is in front along with every text it shows.
 */
package com.priverix.mobileaccountmanagement;

import android.app.Activity;
import android.content.Intent;

import com.priverix.mobileaccountmanagement.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start: runs the server replacements, launches SplashActivity as the phone's launcher
 * would, follows the screens it opens until it settles, and prints what the screen shows.
 * Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(AppTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        Host.startServers();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(Host.app(), SplashActivity.class);
        Activity activity = Host.launch(SplashActivity.class, launcher);
        // Loops while an activity start is queued; each Host.follow() has to take one off the
        // queue, or the loop never ends.
        while (org.robolectric.Shadows.shadowOf(Host.app()).peekNextStartedActivity() != null) {
            activity = Host.follow();
        }
        System.out.println("== " + activity.getClass().getName()
                + (activity.isFinishing() ? " is finishing" : " is in front"));
        for (String text : Host.texts(activity)) {
            System.out.println("  " + text);
        }
    }
}
