/*
 * Stands in for the device and system around the app in Robolectric tests. startServers must run
 * first in each test: it resets the servers, clears leftover app singletons and installs the
 * counting AsyncTask executor that settle reads. launch, follow, tap, leaveAndReturn and
 * deliverResult all end in settle, so when they return, main-looper messages and counted
 * background tasks are done. The screen-reading helpers (texts, withText, the dialog lookups) walk
 * the view tree depth-first and skip any subtree that is not VISIBLE. signIn chains these steps
 * into the whole sign-in path. The static launched controller and the backgroundTasks counter are
 * state shared across calls.
 */
package com.priverix.mobileaccountmanagement;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.priverix.mobileaccountmanagement.activities.LandingScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.AtmServer;
import server.FxRatesServer;
import server.IssuerServer;

/**
 * The host's part, as a phone plays it: the servers the app talks to, starting the activities the
 * app asks for, letting background work finish, and reading what the screen shows.
 */
public final class Host {

    /**
     * Only static members; no instance is ever made.
     */
    private Host() {
    }

    /**
     * Starts the replacements (once per JVM) and resets their state to the seed; from here the
     * app's background tasks are counted for settle.
     */
    public static void startServers() {
        // Every call runs all three starts; an IOException from any of them stops the sequence
        // before the resets and fails the test as an IllegalStateException.
        try {
            IssuerServer.start();
            AtmServer.start();
            FxRatesServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Each reset follows its start on every call, so state left by an earlier test in the same
        // JVM is cleared.
        IssuerServer.reset();
        AtmServer.reset();
        FxRatesServer.reset();
        // Installed before any activity is launched; tasks executed before this point are not
        // counted by settle.
        trackBackgroundWork();
        // a fresh process: no client or screens of an earlier test in the app's singletons
        com.priverix.macman.sdk.MAMClient.instance().terminate();
        // The field is reached by its name through ReflectionHelpers, so renaming it breaks this
        // at run time, not at compile time.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.priverix.mobileaccountmanagement.Utilities.TaskStackManager.class, "taskStackManager", null);
    }

    /**
     * The Robolectric application of the current test; tests cast it to AccountManager.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The lifecycle of the activity launched last, for the host's moves (pause, stop, resume). */
    public static ActivityController<? extends Activity> launched;

    /** Creates, starts and resumes the activity as the launcher or the system would. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible; settle
        // then lets the work those callbacks started finish before the activity is returned.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // Overwritten on every launch, so only the most recent controller is kept.
        launched = controller;
        settle();
        return controller.get();
    }

    /**
     * An explicit intent naming the class, as the launcher would send.
     */
    public static <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(app(), activityClass));
    }

    /** Starts the activity the app last asked for, from its intent. */
    public static Activity follow() {
        // The intent is consumed from Robolectric's record, so a second call gets another intent
        // or null.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(activityClass, intent);
        } catch (ClassNotFoundException e) {
            // Turned into an AssertionError so the test fails with the missing class name.
            throw new AssertionError(e);
        }
    }

    /** AsyncTasks started and not yet finished; see trackBackgroundWork. */
    private static final AtomicInteger backgroundTasks = new AtomicInteger();

    /**
     * Runs the app's AsyncTasks on the platform's pool, counted, so settle knows when the work the
     * screen started is done.
     */
    private static void trackBackgroundWork() {
        // Robolectric's paused-looper AsyncTask shadow sends every execute through this executor.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            // Counted before hand-off to the pool, so settle never sees zero between submit and
            // start.
            backgroundTasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    command.run();
                } finally {
                    backgroundTasks.decrementAndGet();
                }
            });
        });
    }

    /**
     * Runs the main looper until it and the background tasks have stayed idle for a few rounds, so
     * the work started from the screen and its results have been handled.
     */
    public static void settle() {
        // Three quiet checks in a row are needed and any busy check resets the count; for example
        // quiet, quiet, busy, quiet, quiet, quiet stops after the sixth round.
        int quietRounds = 0;
        // A hard limit of 60 seconds; when it is reached the method returns without error and the
        // test goes on with whatever state there is.
        long end = System.currentTimeMillis() + 60000;
        while (quietRounds < 3 && System.currentTimeMillis() < end) {
            // Runs the main-looper tasks that are due, which includes results that background
            // threads posted back.
            shadowOf(Looper.getMainLooper()).idle();
            boolean quiet = backgroundTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
            quietRounds = quiet ? quietRounds + 1 : 0;
            // Gives pool threads time to run between checks.
            sleep(20);
        }
    }

    /** Runs the main looper until the condition holds or the time is up; true when it held. */
    public static boolean settle(BooleanSupplier condition, long millis) {
        // Unlike settle(), this ignores the background-task count; the condition is checked on the
        // test thread right after each drain of the main looper.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        return false;
    }

    /**
     * Restores the interrupt flag; after that every later sleep returns at once, so the settle
     * loops spin until their deadlines.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Types the text as a user would: into the view when it is an input, else into its first
     * enabled input (the app's compound fields hold an EditText).
     */
    public static void type(View view, String text) {
        // Depth-first search that takes the view itself first if it is an enabled EditText, then
        // its children in order.
        EditText input = firstEnabledInput(view);
        if (input == null) {
            throw new AssertionError("no enabled input in " + view);
        }
        // Focus first, so code that reacts to focus sees the field as a user would leave it.
        input.requestFocus();
        // Replaces the whole content at once, so any text watchers fire with the full value.
        input.setText(text);
    }

    /** Types the digits of a ddMMyyyy date into the positions a memorable-date field asks for. */
    public static void typeMemorableDate(View dateField, String date) {
        // The date needs at least eight characters; character i goes to DATE_DIGITS[i], and
        // disabled positions are skipped. With 25121990 and positions 1, 4 and 7 enabled, they get
        // 2, 2 and 9.
        for (int i = 0; i < 8; i++) {
            // dateField must be a ViewGroup that holds all eight ids.
            EditText digit = (EditText) ((ViewGroup) dateField).findViewById(DATE_DIGITS[i]);
            if (digit.isEnabled()) {
                digit.setText(date.substring(i, i + 1));
            }
        }
    }

    /**
     * Order matters: element i receives the date's i-th character.
     */
    private static final int[] DATE_DIGITS = {R.id.dateinputField1, R.id.inputField2, R.id.inputField3,
            R.id.inputField4, R.id.inputField5, R.id.inputField6, R.id.inputField7, R.id.inputField8};

    /**
     * An EditText is never searched further; a disabled one gives null, and its parent goes on to
     * its next child.
     */
    private static EditText firstEnabledInput(View view) {
        if (view instanceof EditText) {
            return view.isEnabled() ? (EditText) view : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText input = firstEnabledInput(group.getChildAt(i));
                if (input != null) {
                    return input;
                }
            }
        }
        return null;
    }

    /** Taps the view and lets what it starts finish. */
    public static void tap(View view) {
        // performClick is false when no click listener handled the tap.
        if (!view.performClick()) {
            throw new AssertionError("nothing handled the tap on " + view);
        }
        // Settles after the tap, so the screen already shows what the click started.
        settle();
    }

    /**
     * Signs in through the screens as a user would, from the landing screen's Log in to the
     * screen sign-in opens (HomeActivity, or SelectAccountActivity for two accounts). The seed's
     * cardholders: alice / Password1 / 25121990 (one account), bob / Secret123 / 18061994 (two).
     */
    public static Activity signIn(String username, String password, String memorableDate, String passcode) {
        // The landing screen comes from a fresh launch, so signIn works from any state.
        Activity landing = launch(LandingScreenActivity.class);
        tap(landing.findViewById(R.id.login_button));
        // The Log in tap starts one activity, which in turn starts the sign-in screen; the first
        // follow launches the former and the second launches the latter.
        follow();
        Activity signIn = follow();
        type(signIn.findViewById(R.id.username), username);
        type(signIn.findViewById(R.id.password), password);
        typeMemorableDate(signIn.findViewById(R.id.memorableDate), memorableDate);
        type(signIn.findViewById(R.id.passcode), passcode);
        // The same passcode goes into both passcode fields.
        type(signIn.findViewById(R.id.second_passcode), passcode);
        tap(signIn.findViewById(R.id.signin_button));
        // Launches whatever the sign-in tap started and returns it to the caller.
        return follow();
    }

    /** Alice, the seed's one-account cardholder, signed in with passcode 2580: HomeActivity. */
    public static Activity signInAlice() {
        return signIn("alice", "Password1", "25121990", "2580");
    }

    /** The view of the dialog fragment shown under the tag, or null when none is shown. */
    public static View dialog(Activity activity, String tag) {
        // Looks only in the framework fragment manager; a fragment under this tag that is not an
        // android.app.DialogFragment fails the cast.
        android.app.DialogFragment dialog = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // The decor view lets callers use findViewById inside the dialog's window.
        return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing() ? null : dialog.getDialog().getWindow().getDecorView();
    }

    /** Turns the device's network off (false) or back on. */
    public static void network(boolean connected) {
        // null means no active network; true installs a connected, available Wi-Fi network info
        // with subtype 0.
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(connected
                ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED)
                : null);
    }

    /** Thrown in place of ending the process, when the app calls System.exit under exitCaught. */
    public static final class ProcessExit extends SecurityException {
        /**
         * The message carries the exit status.
         */
        ProcessExit(int status) {
            super("System.exit(" + status + ")");
        }
    }

    /**
     * Runs the action with System.exit turned into a ProcessExit, as the test JVM must live on;
     * true when the app asked to end the process.
     */
    @SuppressWarnings("removal")
    public static boolean exitCaught(Runnable action) {
        // Kept so the finally block restores it whatever the action does.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Both permission checks allow everything, so only exit is intercepted; without these
            // overrides the base SecurityManager would check every other permission the app and
            // test need.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkPermission(java.security.Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Thrown inside System.exit, before the JVM would halt.
                throw new ProcessExit(status);
            }
        });
        try {
            action.run();
            return false;
        } catch (ProcessExit exit) {
            return true;
        } catch (RuntimeException e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof ProcessExit) {
                    return true;
                }
            }
            throw e;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /** The host's part: whether the app's process is the one in front. */
    public static void inFront(boolean ours) {
        // A single process entry with this package name and the test's own pid.
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), android.os.Process.myPid(), null);
        process.importance = ours ? android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Replaces the whole process list, so code reading running processes sees only this entry.
        shadowOf((android.app.ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
    }

    /** Another app comes to the front and the user then returns to the activity, as the system does it. */
    public static void leaveAndReturn(Activity activity) {
        // Calls the lifecycle callbacks directly rather than through launched, so any activity can
        // be moved.
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Set before onPause and onStop, so checks in those callbacks see the app in the
        // background.
        inFront(false);
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        // Back in front before onRestart, in the system's order of restart, start and resume.
        inFront(true);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        settle();
    }

    /** The texts of the view tree's visible TextViews (buttons and fields included), in order. */
    public static List<String> texts(View root) {
        // Pre-order: a parent's text comes before its children's, and empty texts are left out.
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts) {
        // A GONE or INVISIBLE view hides its whole subtree, whatever the children's own
        // visibility.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button extend TextView, so they are included; only getText is read, never
        // hints.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Hands the result of a finished activity back to the activity (or its fragment) that started
     * it for a result, as the system does when the started one closes.
     */
    public static void deliverResult(Activity finished, Activity caller) {
        // The finished activity must have called finish; the result code and intent come from its
        // shadow.
        if (!finished.isFinishing()) {
            throw new AssertionError(finished.getClass().getSimpleName() + " has not finished");
        }
        // The finished activity's starting intent lets Robolectric match the request code the
        // caller used.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle();
    }

    /** The shown dialog fragment with this tag, or null. */
    public static android.app.DialogFragment dialogFragment(Activity activity, String tag) {
        // Same checks as dialog(), but returns the fragment itself.
        android.app.DialogFragment d = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return d == null || d.getDialog() == null || !d.getDialog().isShowing() ? null : d;
    }

    /** The dialog fragment with this tag, once it shows (waiting a little for it). */
    private static android.app.DialogFragment shownDialog(Activity activity, String tag) {
        // Waits up to 5 seconds, using the conditional settle, so background tasks are not
        // awaited.
        if (!settle(() -> dialogFragment(activity, tag) != null, 5000)) {
            throw new AssertionError("no dialog " + tag + " is showing");
        }
        // Looked up again after the wait because the condition only reports true or false.
        return dialogFragment(activity, tag);
    }

    /** The visible texts of the shown dialog fragment with this tag. */
    public static List<String> dialogTexts(Activity activity, String tag) {
        return texts(shownDialog(activity, tag).getDialog().getWindow().getDecorView());
    }

    /** Types the passcode into the shown passcode dialog and taps its Continue. */
    public static void enterPasscode(Activity activity, String passcode) {
        // Tag passcode; the ids are resolved within that dialog's own window.
        android.app.DialogFragment d = shownDialog(activity, "passcode");
        type(d.getDialog().findViewById(R.id.passcode), passcode);
        tap(d.getDialog().findViewById(R.id.continue_button));
    }

    /** Taps the button of the shown dialog fragment with this tag (e.g. the message dialog's OK). */
    public static void tapInDialog(Activity activity, String tag, int buttonId) {
        // buttonId is looked up inside the dialog, not the activity.
        tap(shownDialog(activity, tag).getDialog().findViewById(buttonId));
    }

    /** The visible TextView (or Button) showing exactly this text, for controls without an id. */
    public static View withText(Activity activity, String text) {
        // Returns the first match in depth-first order.
        View found = withText(activity.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        return found;
    }

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters against any CharSequence, so styled text matches too;
        // the match is exact and case-sensitive.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
