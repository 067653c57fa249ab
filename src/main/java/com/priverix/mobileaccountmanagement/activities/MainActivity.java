/*
 * Splash-screen entry point that, on each resume with a network connection, starts the client,
 * checks for upgrades and then sends the user on. The init callback leads into the upgrade check.
 * A "none" result calls signIn, which offers a fingerprint dialog and falls back to a passcode
 * dialog before opening the home screen. Users who are not signed in, or have no attempts left, go
 * to the sign-in screen instead. The pending init operation is kept in initClient so onPause can
 * cancel it, and onPause also closes any open fingerprint or passcode dialog and clears its field
 * so the next resume can show a new one.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.macman.sdk.model.NotificationResources;
import com.priverix.macman.sdk.model.UpgradeSetting;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.Currencies;
import com.priverix.mobileaccountmanagement.Utilities.FingerprintPasscodeManager;
import com.priverix.mobileaccountmanagement.Utilities.IdleTimerListener;
import com.priverix.mobileaccountmanagement.Utilities.NetworkUtilities;
import com.priverix.mobileaccountmanagement.fragments.FingerprintDialogFragment;
import com.priverix.mobileaccountmanagement.fragments.PasscodeDialogFragment;
import com.priverix.mobileaccountmanagement.fragments.YesNoDialogFragment;

public class MainActivity extends MobileAccountManagementActivity implements PasscodeDialogFragment.PasscodeDialogFragmentListener, PasscodeDialogFragment.PasscodeDialogDismissListener
{
    /**
     * Holds -1 until initialiseClient reads the resource; only a positive value is passed on as
     * the inactivity timeout.
     */
    private int seconds = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Passing null instead of savedInstanceState means no saved fragment state, such as a
        // dialog left open before recreation, is restored; dialogs are shown again from onResume.
        super.onCreate(null);
        setContentView(R.layout.splash_screen);
    }

    protected void initialiseClient()
    {
        Currencies.init(this);
        // For example, a resource value of 0 fails the test below, so setInactivityTimeout is not
        // called.
        seconds = this.getResources().getInteger(R.integer.seconds);

        if (seconds > 0)
        {
            MAMClient.instance().setInactivityTimeout(seconds);
        }

        // The returned operation is kept so onPause can cancel the request if the screen is left
        // before it completes; both the init and the upgrade check report failures to
        // appClientErrorHandler.
        initClient = MAMClient.instance().initClient(getApplication(), getString(R.string.server_url), getString(R.string.useragent_app_name), getString(R.string.customer_code), getString(R.string.sponsor_code), IdleTimerListener.getInstance(), new SuccessHandlers.OnInitComplete()
        {
            @Override
            public void onSuccess()
            {
                // Cleared on success so that onPause no longer cancels an operation that has
                // already finished.
                initClient = null;

                MAMClient.instance().checkForUpgrades(getApplication(), new SuccessHandlers.OnCheckForUpgradeComplete()
                {
                    @Override
                    public void onSuccess(UpgradeSetting upgradeSetting)
                    {
                        // Only a type of "none" continues to sign-in, and only "mandatory" shows
                        // the upgrade prompt.
                        if (upgradeSetting.getType().equals("none"))
                        {
                            signIn();

                        }
                        else
                        {
                            if (upgradeSetting.getType().equals("mandatory"))
                            {
                                showUpgradeDialog(upgradeSetting.getUpgradeUrl());
                            }
                        }
                    }
                }, appClientErrorHandler);
            }
        }, appClientErrorHandler, R.raw.keystore);

        // Notification resources are registered only when the application properties configure
        // notifications.
        if (getApplicationProperties().notifications != null)
        {
            NotificationResources resources = new NotificationResources(R.layout.notification_layout,
                    R.drawable.notification_icon, R.drawable.notification_status_bar_icon,
                    R.id.notification_icon, R.id.notification_message, R.id.notification_subject);
            MAMClient.instance().initNotification(getApplication(), resources);
        }
    }

    protected void showUpgradeDialog(final String upgradeUrl)
    {
        // Yes opens the upgrade URL in a browser and No closes this activity; the base method
        // makes the dialog non-cancelable, so one of the two must be chosen.
        showYesNoMessageDialog(getString(R.string.mandatory_upgrade_message), getString(R.string.mandatory_upgrade_title), new YesNoDialogFragment.UserSelectionListener()
        {
            @Override
            public void selectedResponse(boolean response)
            {
                if (response)
                {
                    launchBrowserWithUrl(upgradeUrl);
                }
                else
                {
                    MainActivity.this.finish();
                }
            }
        });
    }

    protected void launchBrowserWithUrl(String url)
    {
        // Hands the URL to whichever app handles ACTION_VIEW, then closes the splash screen.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        MainActivity.this.finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Because this runs on every resume, coming back to this screen starts a new
        // initialisation; without a connection only the network error prompt is shown.
        if (NetworkUtilities.isOnline(this))
        {
            initialiseClient();
        }
        else
        {
            handleNoNetwork();
        }
    }

    protected void handleNoNetwork()
    {
        NetworkUtilities.getNetworkStatusErrorPrompt(MainActivity.this,true);
    }

    /**
     * Shared failure path for init and the upgrade check: system errors log their throwable,
     * server errors log their detail text, and then an error dialog closes this activity when it
     * is dismissed.
     */
    protected AppClientErrorHandler appClientErrorHandler = new AppClientErrorHandler()
    {
        @Override
        public void onAppClientError(AppClientError error)
        {
            if (error instanceof SystemError)
            {
                Crashlytics.logException(((SystemError)error).getThrowable());
            }
            else if (error instanceof ServerError)
            {
                Crashlytics.log(((ServerError)error).getServerErrorDetail());
            }

            showMessageDialogAndFinishActivity(getString(R.string.server_error), "ERROR!");
        }
    };

    /**
     * Empty override: this screen never sets the base background flag, so the base onResume never
     * shows its re-entry prompt here.
     */
    @Override
    protected void doBackgroundCheck()
    {
    }

    @Override
    protected void onPause()
    {
        // Cancels a pending init so its callbacks don't run after the screen has been left;
        // onResume starts a new one.
        if (initClient != null)
        {
            initClient.cancel();
        }

        // The fingerprint listener is unregistered before dismissing, and the field is nulled so
        // showFingerprintDialog can create a new dialog on the next resume.
        if (fingerprintDialog != null)
        {
            fingerprintDialog.unregisterListener();
            fingerprintDialog.dismiss();
            fingerprintDialog = null;
        }

        // The dismiss listener is removed first so this dismissal doesn't reach
        // passcodeDialogClosed and finish the activity.
        if (passcodeDialog != null)
        {
            passcodeDialog.unregisterDissmissListener();
            passcodeDialog.dismiss();
            passcodeDialog = null;
        }

        super.onPause();
    }

    protected AppClientOperation initClient;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Does not call the base version, so the splash screen shows only the progress menu and
        // not the help and about items.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.progress_with_no_refresh, menu);

        showProgressIndicator(true);

        return true;
    }

    private void signIn()
    {
        showProgressIndicator(false);

        // Needs both a stored sign-in and at least one attempt left; otherwise, for example with 0
        // attempts, the user is sent to the sign-in screen.
        if (MAMClient.instance().isSignedIn() && MAMClient.instance().numberOfSigninAttemptsLeft() > 0)
        {
            // Fingerprint is offered only when the device supports it and a passcode is available
            // to fall back on.
            if (FingerprintPasscodeManager.isFingerprintSupported(getApplicationContext()) && FingerprintPasscodeManager.isPasscodeAvailable(getApplicationContext()))
            {
                showFingerprintDialog(new FingerprintDialogFragment.FingerprintDialogFragmentListener()
                {
                    @Override
                    public void onSuccess(String passcode)
                    {
                        fingerprintDialog = null;
                        displayHomeActivity();
                    }

                    @Override
                    public void onFail(String error)
                    {
                        fingerprintDialog = null;
                        // A null error opens the passcode dialog with no message; otherwise the
                        // error text is inserted into the unrecoverable-error string.
                        String errorMessage = null;
                        if (error != null)
                        {
                            errorMessage = String.format(getString(R.string.fingerprint_dialog_unrecoverable_error), error);
                        }

                        showPasscodeDialog(errorMessage,MainActivity.this, MainActivity.this);
                    }
                });
            }
            else
            {
                showPasscodeDialog(null, MainActivity.this, MainActivity.this);
            }
        }
        else
        {
            displaySignInActivityWhenPasscodeIsBlocked();
        }
    }

    @Override
    public void passcodeEntered(String passcode)
    {
        // Clearing the field lets a later showPasscodeDialog create a new dialog, since it does
        // nothing while the field is set.
        passcodeDialog.handleSuccessAndUnregisterDismissListener();
        passcodeDialog = null;

        displayHomeActivity();
    }

    @Override
    public void passcodeBlocked()
    {
        unregisterPasscodeListenersAndCloseDialog();
        // Unlike the base version, this does not clear the stack: the sign-in screen gets the
        // blocked message and this activity finishes.
        showLoginScreenWithError(getString(R.string.passcode_blocked));
        finish();
    }

    @Override
    public void passcodeDialogClosed()
    {
        // Replaces the base cache wipe and stack clear: dismissing the passcode prompt here only
        // closes the splash screen.
        finish();
    }

    @Override
    public void displaySignInActivityWhenPasscodeIsBlocked()
    {
        // Overridden so these users reach sign-in without the base stack clear or the
        // blocked-message extra.
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        finish();
    }

    private void displayHomeActivity()
    {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning result, whatever its codes, closes the splash screen.
        finish();
    }

}
