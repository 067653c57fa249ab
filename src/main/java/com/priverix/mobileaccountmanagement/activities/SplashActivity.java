package com.priverix.mobileaccountmanagement.activities;

import android.content.Intent;
import android.view.Menu;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.macman.sdk.model.UpgradeSetting;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.IdleTimerListener;

/**
 * The purpose of this screen is to call initClient with the app keystore and, once that has completed,
 * to call checkForUpgrades.
 *
 * If any error occurs the user is shown a server error message and the activity is finished.
 *
 * If the upgrade status is none a {@link LandingScreenActivity} is displayed. If the upgrade status is
 * mandatory the upgrade dialog is shown with the upgrade URL.
 */
public class SplashActivity extends MainActivity {

	/**
	 * Starts the {@link LandingScreenActivity} and finishes this activity.
	 */
	private void continueToLandingScreen() {
		// Finishing here means the back button on the landing screen does not return to the splash
		// screen.
		Intent doContinue = new Intent(SplashActivity.this, LandingScreenActivity.class);
		startActivity(doContinue);
		finish();
	}

	/**
	 * Initialise the SDK, passing the keystore resource as an argument.
	 * If any errors occur an error dialog is shown and the activity finishes. This is handled by
	 * the AppClientErrorHandler as it is passed in as an argument to the initClient method.
	 *
	 * On successful callback of completion of initClient the {@link MAMClient}'s checkForUpgrades
	 * method is called. When no upgrade is required {@link #continueToLandingScreen()} is called.
	 */
	@Override
	protected void initialiseClient() {
		// The handler is kept in a field so that the init step and the upgrade check share it; a
		// failure in either ends in the same server error dialog and finish.
		appClientErrorHandler = new AppClientErrorHandler() {
            @Override
            public void onAppClientError (final AppClientError error) {
                if (error instanceof SystemError) {
                	/* Log exception to crashlytics to help track down problems quickly */
                    Crashlytics.logException(((SystemError) error).getThrowable());
                } else if (error instanceof ServerError) {
                	/* Log server error detail */
                    Crashlytics.log(((ServerError) error).getServerErrorDetail());
                }
                // Display error message and finish the activity
                showMessageDialogAndFinishActivity(getString(R.string.server_error), "ERROR!");
            }
        };
		// The value returned by initClient is held in the field until the completion callback
		// clears it.
		initClient = MAMClient.instance().initClient(
	            this.getApplication(), getString(R.string.server_url), getString(R.string.useragent_app_name),
	            getString(R.string.customer_code), getString(R.string.sponsor_code),
	            IdleTimerListener.getInstance(), new SuccessHandlers.OnInitComplete() {
	                @Override
	                public void onSuccess() {
	                    // Init has completed, so the field is cleared before the upgrade check
	                    // starts.
	                    initClient = null;
	                    MAMClient.instance().checkForUpgrades(getApplication(), new SuccessHandlers.OnCheckForUpgradeComplete() {

	                        @Override
	                        public void onSuccess(UpgradeSetting upgradeSetting) {
	                            // The type is compared as an exact, case-sensitive string. Any
	                            // value other than "none" or "mandatory" starts nothing and leaves
	                            // the splash screen showing.
	                            if (upgradeSetting.getType().equals("none")) {
	                            	// Successful call and no upgrade required go to LandingScreenActivity
	                                continueToLandingScreen();
	                            } else if (upgradeSetting.getType().equals("mandatory")) {
	                            // Call successful but the app requires that the app be upgraded to latest version
	                                showUpgradeDialog(upgradeSetting.getUpgradeUrl());
	                            }
	                        }

	                    }, appClientErrorHandler);
	                }
	            }, appClientErrorHandler, R.raw.keystore);
	}

    /**
     * Without a network the splash screen goes straight on to the landing screen.
     */
    @Override
    protected void handleNoNetwork() {
        // No network means no init and no upgrade check.
        continueToLandingScreen();
    }

    /**
     * The passcode callbacks take no action on this screen.
     */
    @Override
    public void passcodeEntered(String passcode) {

    }

    @Override
    public void passcodeDialogClosed() {

    }

    @Override
    public void passcodeBlocked() {

    }

    @Override
    public void displaySignInActivityWhenPasscodeIsBlocked() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }
}
