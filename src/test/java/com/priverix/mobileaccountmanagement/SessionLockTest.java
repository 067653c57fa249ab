/*
 * Checks when a signed-in session locks: after the inactivity timeout, on leaving and returning,
 * and on screen off while in front, but not while moving between the app's own screens; it also
 * checks the crash handler. Every test starts signed in as alice on the home screen, with alarms
 * set to fire by themselves as the main looper's clock moves.
 */
package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.priverix.mobileaccountmanagement.activities.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
public class SessionLockTest {

    private Activity home;

    @Before
    public void signIn() {
        // Without auto scheduling, alarms the app sets would not go off when idleFor moves time
        // on.
        ShadowAlarmManager.setAutoSchedule(true);
        Host.startServers();
        home = Host.signInAlice();
    }

    @Test
    public void afterTheInactivityTimeoutThePasscodeIsAskedAgain() {
        // Idles one second past the timeout read from R.integer.seconds, so the lock has surely
        // fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(home.getResources().getInteger(R.integer.seconds) + 1));
        Host.settle();
        assertTrue(home.isFinishing());
        Activity main = Host.follow();
        assertEquals(MainActivity.class, main.getClass());
        assertNotNull(Host.dialog(main, "passcode"));
    }

    @Test
    public void leavingTheAppAndComingBackAsksForThePasscode() {
        Host.leaveAndReturn(home);
        assertNotNull(Host.dialog(home, "passcode"));
    }

    @Test
    public void movingBetweenTheAppsScreensDoesNotAskForThePasscode() {
        Host.inFront(true);
        // Runs the launched screen through a full pause-to-resume cycle, as opening and leaving
        // another of the app's screens would.
        Host.launched.pause().stop().restart().start().resume();
        Host.settle();
        assertNull(Host.dialog(home, "passcode"));
    }

    @Test
    public void screenOffInFrontRelaunchesTheApp() {
        shadowOf((PowerManager) home.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        // The screen-off broadcast makes the app try to end the process, which Host.exitCaught
        // intercepts and reports as true.
        boolean exited = Host.exitCaught(() -> {
            Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            Host.settle();
        });
        assertTrue(exited);
        assertTrue(home.isFinishing());
        boolean relaunch = false;
        // Other alarms may be scheduled too, so one alarm whose intent targets MainActivity is
        // enough to show a relaunch.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            relaunch |= intent.getComponent() != null && MainActivity.class.getName().equals(intent.getComponent().getClassName());
        }
        assertTrue(relaunch);
    }

    @Test
    public void anUncaughtExceptionIsLoggedAndEndsTheProcessAsAFailure() {
        String[] exit = new String[1];
        assertTrue(Host.exitCaught(() -> {
            try {
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("broken"));
            } catch (Host.ProcessExit e) {
                exit[0] = e.getMessage();
                throw e;
            }
        }));
        assertEquals("System.exit(1)", exit[0]);
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log -> log.msg.contains("IllegalStateException: broken")));
    }
}
