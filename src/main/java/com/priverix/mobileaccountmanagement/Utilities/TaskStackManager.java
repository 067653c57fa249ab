/*
 * Keeps one app-wide list of MobileAccountManagementActivity instances so that they can all be
 * finished together. Callers push an activity to track it and pop it to stop tracking. clearStack
 * finishes the tracked activities newest first, and killIdleTimerAndClearStack also terminates the
 * MAMClient and ends the process.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.os.AsyncTask;

import com.priverix.macman.sdk.MAMClient;
import com.priverix.mobileaccountmanagement.activities.MobileAccountManagementActivity;

import java.util.Vector;

public class TaskStackManager {
    private final Vector<MobileAccountManagementActivity> stack = new Vector<>();
    private static TaskStackManager taskStackManager;

    private TaskStackManager() {
    }

    public static TaskStackManager instance() {
        if (taskStackManager == null) {
            // The singleton is created lazily on the first instance() call and then reused.
            taskStackManager = new TaskStackManager();
        }
        return taskStackManager;
    }

    /**
     * Adds an activity to the current task stack
     *
     * @param activity - The activity to be added to the stack
     */
    public void push(MobileAccountManagementActivity activity) {
        stack.add(activity);
    }

    /**
     * Removes the a particular activity from the current task stack
     * @param activity - The activity to be removed from the stack
     */
    public void pop(final MobileAccountManagementActivity activity) {
        // after a short delay, check whether the application went to the background
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The 2-second wait runs on a background thread, so the caller is not blocked,
                    // and the removal below happens at once, before this check runs.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ScreenUtilities.isApplicationInBackground(activity);
                return null;
            }
        }.execute();

        // Vector.remove drops the first matching entry, and popping an activity that is not
        // tracked changes nothing.
        stack.remove(activity);
    }

    /**
     * Clears the stack
     */
    public void clearStack() {
        // The loop walks from the top down, so removing the last element never shifts the indices
        // still to be visited: a size of 3 visits 2, 1, 0.
        for (int i = stack.size(); i > 0; i--) {
            MobileAccountManagementActivity activity = stack.elementAt(i - 1);
            pop(activity);
            activity.finish();
        }

    }

    /**
     * Terminates the client, finishes every activity on the stack and exits the process
     */
    public void killIdleTimerAndClearStack() {
        // The client is shut down first and the activities are finished next; System.exit(0) then
        // ends the process, so nothing after this call runs.
        MAMClient.instance().terminate();
        clearStack();
        System.exit(0);
    }
}
