/*
 * Reacts to the SDK's inactivity timeout by ending the client session and sending the user back to
 * MainActivity. One shared instance is kept, and the current activity must be set with
 * currentContext before a timeout arrives.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.content.Intent;

import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.mobileaccountmanagement.activities.MainActivity;
import com.priverix.mobileaccountmanagement.activities.MobileAccountManagementActivity;

public class IdleTimerListener implements SuccessHandlers.OnInactivityTimeout {
    private static IdleTimerListener instance;
    /**
     * Replaced on each currentContext call; a timeout uses whichever activity was set last.
     */
    private MobileAccountManagementActivity _activity;

    private IdleTimerListener(){}

    public static IdleTimerListener getInstance(){
        if(instance==null){
            instance = new IdleTimerListener();
        }
        return instance;
    }

    public void currentContext(MobileAccountManagementActivity _activity){
        this._activity = _activity;
    }

    @Override
    public void onInactivityTimeout() {
        // The session is ended first, then MainActivity is started from the current activity, and
        // the current activity is finished.
        MAMClient.instance().terminate();
        Intent intent = new Intent(_activity, MainActivity.class);
        _activity.startActivity(intent);
        _activity.finish();
    }
}
