/*
 * Root activity for the app's screens. On creation it gets the Firebase Analytics instance, reads
 * ApplicationProperties from the application object and records a screen view. It also remembers
 * the options menu, so showProgressIndicator can swap the refresh item's action view for an
 * indeterminate progress layout and back.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.AnalyticsTrackerUtilities;
import com.priverix.mobileaccountmanagement.application.AccountManager;
import com.priverix.mobileaccountmanagement.data.ApplicationProperties;

public abstract class BaseActivity extends Activity {
    private ApplicationProperties applicationProperties;
    protected Menu optionsMenu;
    protected FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The cast requires the application class to be AccountManager; any other application
        // object throws ClassCastException here.
        applicationProperties = ((AccountManager) getApplication()).getApplicationProperties();

        AnalyticsTrackerUtilities.trackScreen(mFirebaseAnalytics, this);
    }

    protected ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        return true;
    }

    /**
     * Does nothing before the options menu exists or when the menu has no refresh item. Passing
     * false clears the action view, which restores the item's normal look.
     */
    public void showProgressIndicator(boolean showProgress) {
        if (optionsMenu != null) {
            MenuItem refresh = optionsMenu.findItem(R.id.action_refresh);
            if (refresh != null) {
                if (showProgress) {
                    refresh.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refresh.setActionView(null);
                }
            }
        }
    }
}
