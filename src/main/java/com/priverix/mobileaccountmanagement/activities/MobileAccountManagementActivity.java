/*
 * Shared base for the app's screens that locks the app when it goes to the background and asks the
 * user to re-authenticate on return. onPause calls doBackgroundCheck, which, when the app is in
 * the background, deletes the cache, closes the tracked dialogs and sets a flag. The next onResume
 * sees the flag and shows a fingerprint dialog, falling back to a passcode dialog, before it calls
 * super. Each activity is pushed on TaskStackManager in onCreate and popped in finish. The dialog
 * fields double as "already showing" markers that subclasses must null after closing, and every
 * user interaction resets the client's inactivity timer on a background thread.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.priverix.macman.sdk.MAMClient;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.FieldValidator;
import com.priverix.mobileaccountmanagement.Utilities.FileUtilities;
import com.priverix.mobileaccountmanagement.Utilities.FingerprintPasscodeManager;
import com.priverix.mobileaccountmanagement.Utilities.IdleTimerListener;
import com.priverix.mobileaccountmanagement.Utilities.ScreenUtilities;
import com.priverix.mobileaccountmanagement.Utilities.TaskStackManager;
import com.priverix.mobileaccountmanagement.fragments.AboutDialogFragment;
import com.priverix.mobileaccountmanagement.fragments.CustomerServiceDialogFragment;
import com.priverix.mobileaccountmanagement.fragments.FingerprintDialogFragment;
import com.priverix.mobileaccountmanagement.fragments.MessageDialogFragment;
import com.priverix.mobileaccountmanagement.fragments.PasscodeDialogFragment;
import com.priverix.mobileaccountmanagement.fragments.YesNoDialogFragment;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public abstract class MobileAccountManagementActivity extends BaseActivity implements PasscodeDialogFragment.PasscodeDialogFragmentListener, PasscodeDialogFragment.PasscodeDialogDismissListener
{
    /**
     * Non-null while a passcode dialog is tracked as open; showPasscodeDialog will not create
     * another until this is set back to null.
     */
    public PasscodeDialogFragment passcodeDialog;
    /**
     * Follows the same rule as passcodeDialog, for the fingerprint dialog.
     */
    public FingerprintDialogFragment fingerprintDialog;
    /**
     * Weak, so this activity does not keep a message dialog alive on its own; set to null once the
     * dialog is closed through this activity or by the auto-dismiss timer.
     */
    private WeakReference<MessageDialogFragment> weakMessageDialogFragment;
    private FragmentTransaction transaction;
    /**
     * True between onStop and the next onStart; both show methods return early while it is set.
     */
    private boolean stopped = false;
    protected FieldValidator fieldValidator = new FieldValidator();
    /**
     * Set by doBackgroundCheck, then read and cleared by the next onResume to force
     * re-authentication.
     */
    private boolean applicationInBackground = false;
    /**
     * The view with id content_layout in the current layout, or null when the layout has none.
     */
    protected View content_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getApplicationProperties().disable_screen_shots)
        {
            // FLAG_SECURE keeps the window's content out of screenshots and off non-secure
            // displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Added here and removed in finish, so clearStack and killIdleTimerAndClearStack can act
        // on every open screen.
        TaskStackManager.instance().push(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onResume()
    {
        //If the app was sent to the background, the user must re-authenticate before re-entering.
        if (applicationInBackground)
        {
            // Cleared first so that a later resume does not prompt again.
            applicationInBackground = false;

            PasscodeDialogFragment.PasscodeDialogFragmentListener enterAppPasscodeListener = new PasscodeDialogFragment.PasscodeDialogFragmentListener()
            {
                @Override
                public void passcodeEntered(String passcode)
                {
                    // On success the content controls are re-enabled and the progress indicator is
                    // hidden, when the layout has a content view.
                    unregisterPasscodeListenersAndCloseDialog();

                    if (content_layout != null)
                    {
                        protectScreenAndShowProgressIndicator(content_layout, false);
                    }
                }

                @Override
                public void passcodeBlocked()
                {
                    MobileAccountManagementActivity.this.passcodeBlocked();
                }

                @Override
                public void forgottenPasscode()
                {
                    MobileAccountManagementActivity.this.forgottenPasscode();
                }
            };

            // Fingerprint needs both a stored passcode and device support; a fingerprint failure
            // falls back to the passcode dialog with the same listeners.
            if (FingerprintPasscodeManager.isPasscodeAvailable(getApplicationContext()) && FingerprintPasscodeManager.isFingerprintSupported(getApplicationContext()))
            {
                showFingerprintDialog(new FingerprintDialogFragment.FingerprintDialogFragmentListener()
                {
                    @Override
                    public void onSuccess(String passcode)
                    {
                        fingerprintDialog = null;

                        if (content_layout != null)
                        {
                            protectScreenAndShowProgressIndicator(content_layout, false);
                        }
                    }

                    @Override
                    public void onFail(String error)
                    {
                        fingerprintDialog = null;
                        String errorMessage = null;
                        if (error != null)
                        {
                            errorMessage = String.format(getString(R.string.fingerprint_dialog_unrecoverable_error), error);
                        }

                        // Closing the passcode prompt without entering a passcode wipes the cache
                        // and clears the whole stack, so the app stays locked.
                        showPasscodeDialog(errorMessage, enterAppPasscodeListener, new PasscodeDialogFragment.PasscodeDialogDismissListener()
                        {
                            @Override
                            public void passcodeDialogClosed()
                            {
                                FileUtilities.deleteCache(getApplicationContext());
                                TaskStackManager.instance().killIdleTimerAndClearStack();
                            }
                        });
                    }
                });
            }
            else
            {
                showPasscodeDialog(null, enterAppPasscodeListener, new PasscodeDialogFragment.PasscodeDialogDismissListener()
                {
                    @Override
                    public void passcodeDialogClosed()
                    {
                        FileUtilities.deleteCache(getApplicationContext());
                        TaskStackManager.instance().killIdleTimerAndClearStack();
                    }
                });
            }
        }

        // super.onResume runs only after the prompt is queued; the idle timer listener is then
        // given this activity.
        super.onResume();

        IdleTimerListener.getInstance().currentContext(this);
    }

    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Re-read after every inflation so content_layout always matches the layout in use.
        storeMainLayoutView();
    }

    protected void storeMainLayoutView()
    {
        content_layout = findViewById(R.id.content_layout);
    }

    @Override
    protected void onPause()
    {
        // Checked on every pause; a subclass that overrides doBackgroundCheck with an empty body
        // turns the lock off for itself.
        doBackgroundCheck();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        stopped = true;
    }

    /**
     * This checks if the app is in the background, if so lock it and prevent access to it.
     * It does this by deleting the cache, removing any dialogs and setting a flag, so that on resume the user has to re-enter the passcode.
     */
    protected void doBackgroundCheck()
    {
        // Only the fingerprint reference is dropped; the message dialog is closed without its
        // dismiss callback running.
        if (ScreenUtilities.isApplicationInBackground(this))
        {
            FileUtilities.deleteCache(getApplicationContext());

            if (passcodeDialog != null)
            {
                unregisterPasscodeListenersAndCloseDialog();
            }

            if (fingerprintDialog != null)
            {
                fingerprintDialog = null;
            }

            unregisterMessageListenersAndCloseDialog();
            applicationInBackground = true;
        }
    }

    @Override
    public void finish()
    {
        // Every finish, including those from subclasses, removes this activity from
        // TaskStackManager.
        TaskStackManager.instance().pop(this);
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.base_menu, menu);

        final MenuItem item = menu.findItem(R.id.action_about);
        // For example, an item titled "About" becomes "About", a space, and then the app name.
        String title = item.getTitle() + " " + getString(R.string.app_name);
        item.setTitle(title);

        return true;
    }

    @Override
    public void passcodeEntered(String passcode)
    {
        unregisterPasscodeListenersAndCloseDialog();
        // refresh does nothing here; subclasses override it to reload after re-authentication.
        refresh();
    }

    @Override
    public void passcodeBlocked()
    {
        unregisterPasscodeListenersAndCloseDialog();
        displaySignInActivityWhenPasscodeIsBlocked();
    }

    @Override
    public void passcodeDialogClosed()
    {
        // Dismissing the prompt without a passcode locks the user out: the cache is deleted and
        // every tracked activity is cleared.
        FileUtilities.deleteCache(getApplicationContext());
        TaskStackManager.instance().killIdleTimerAndClearStack();
    }

    protected void refresh()
    {};

    public void showPasscodeDialog()
    {
        showPasscodeDialog(null,this, this);
    }

    public void showFingerprintDialog(FingerprintDialogFragment.FingerprintDialogFragmentListener listener)
    {
        // Skipped while stopped because show commits a fragment transaction, which can fail once
        // the activity's state has been saved.
        if (stopped)
        {
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();

        // Do not want two dialogs
        if (fingerprintDialog == null)
        {
            fingerprintDialog = FingerprintDialogFragment.newInstance();
            fingerprintDialog.registerListener(listener);
            fingerprintDialog.show(fragmentManager, "fingerprint");
        }
    }

    public void showPasscodeDialog(String errorMessage, PasscodeDialogFragment.PasscodeDialogFragmentListener passcodeListener, PasscodeDialogFragment.PasscodeDialogDismissListener dismissListener)
    {
        if (stopped)
        {
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();

        // Do not want two dialogs
        if (passcodeDialog == null)
        {
            passcodeDialog = new PasscodeDialogFragment();
            passcodeDialog.registerListener(passcodeListener);

            passcodeDialog.registerDissmissListener(dismissListener);

            passcodeDialog.show(fragmentManager, "passcode");
            passcodeDialog.showError(errorMessage);
        }
    }

    protected void showLoginScreenWithError(String message)
    {
        Intent intent = new Intent(this, SignInActivity.class);
        // The message is sent under ERROR_FORGOTTEN_PASSCODE_STRING whatever it says, and this
        // activity is not finished.
        intent.putExtra("ERROR_FORGOTTEN_PASSCODE_STRING", message);
        startActivity(intent);
    }

    public void unregisterPasscodeListenersAndCloseDialog()
    {
        if (passcodeDialog == null)
        {
            return;
        }

        // Both listeners are removed before dismissing so the dismissal doesn't trigger
        // passcodeDialogClosed, which would wipe the cache and clear the stack.
        passcodeDialog.unregisterDissmissListener();
        passcodeDialog.unregisterListener();
        passcodeDialog.dismiss();
        passcodeDialog = null;
    }

    public void unregisterMessageListenersAndCloseDialog()
    {
        if (weakMessageDialogFragment == null)
        {
            return;
        }

        MessageDialogFragment dialog = weakMessageDialogFragment.get();

        if (dialog == null)
        {
            return;
        }

        // The listener is removed first so closing the dialog here doesn't run its dismiss
        // callback, such as the finish in showMessageDialogAndFinishActivity.
        dialog.setDismissListener(null);
        dialog.dismiss();
        weakMessageDialogFragment = null;
    }

    public void displaySignInActivityWhenPasscodeIsBlocked()
    {
        // The stack is cleared before sign-in starts so no earlier screen remains behind it; the
        // blocked message goes in ERROR_PASSCODE_BLOCKED_STRING.
        TaskStackManager.instance().clearStack();
        Intent intent = new Intent(this, SignInActivity.class);
        intent.putExtra("ERROR_PASSCODE_BLOCKED_STRING", getString(R.string.passcode_blocked));
        startActivity(intent);
        finish();
    }

    public void showMessageDialogAndFinishActivity(final String message, String heading)
    {
        showMessageDialog(message, heading, new MessageDialogFragment.MessageDialogDismissListener()
        {
            @Override
            public void dialogClosed()
            {
                // Only a message equal, ignoring case, to the rename-success text also returns
                // RESULT_OK to the caller; any other message just finishes.
                if (message.equalsIgnoreCase(getString(R.string.rename_card_successful)))
                {
                    showProgressIndicator(false);
                    returnResultToCallingActivity(RESULT_OK);
                }
                finish();
            }
        });
    }

    public void showMessageDialog(String message, String heading)
    {
        showMessageDialog(message, heading, 0, null);
    }

    protected void showMessageDialog(String message, String heading, MessageDialogFragment.MessageDialogDismissListener dismissListener)
    {
        showMessageDialog(message, heading, 0, dismissListener);
    }

    protected void showMessageDialog(String message, String heading, int autoDismissMillis, MessageDialogFragment.MessageDialogDismissListener dismissListener)
    {
        // Any progress indicator is hidden so it does not stay visible behind the dialog.
        showProgressIndicator(false);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        MessageDialogFragment messageDialog = MessageDialogFragment.newInstance(message, heading);

        // A null listener is replaced by a no-op, so the dialog always has one to call.
        if (dismissListener == null)
        {
            messageDialog.setDismissListener(new MessageDialogFragment.MessageDialogDismissListener()
            {
                @Override
                public void dialogClosed()
                {
                }
            });
        }
        else
        {
            messageDialog.setDismissListener(dismissListener);
        }

        transaction.addToBackStack(null);

        // Only the latest message dialog is tracked; showing another one replaces the reference.
        weakMessageDialogFragment = new WeakReference<MessageDialogFragment>(messageDialog);

        // For example, autoDismissMillis of 3000 dismisses the dialog 3 seconds after scheduling;
        // 0 or less, as the two shorter overloads pass, leaves it open until the user closes it.
        if (autoDismissMillis > 0)
        {
            final Timer timer = new Timer();

            timer.schedule(new TimerTask()
            {
                public void run()
                {
                    // The timer thread hands the dismissal to the main thread, where the dialog and
                    // its reference are used.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if (weakMessageDialogFragment != null)
                            {
                                MessageDialogFragment dialog = weakMessageDialogFragment.get();

                                if (dialog != null)
                                {
                                    // Uses dismissAllowingStateLoss because the timer may fire
                                    // after the activity's state has been saved.
                                    dialog.dismissAllowingStateLoss();
                                }

                                weakMessageDialogFragment = null;
                            }
                        }
                    });
                    // Cancelling after the single run lets the timer's thread end.
                    timer.cancel();
                }
            }, autoDismissMillis);
        }

        messageDialog.show(transaction, "message_dialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        // TITLE is sent only for help, and the other web pages keep their default title; every
        // item, known or not, is reported as handled by returning true.
        switch (item.getItemId())
        {
            case R.id.action_help:
                intent = new Intent(getApplicationContext(), HelpActivity.class);
                intent.putExtra(MenuWebViewActivity.URL, getApplicationProperties().help);
                intent.putExtra(MenuWebViewActivity.TITLE, R.string.action_help);
                startActivity(intent);
                break;
            case R.id.action_about:
                transaction = getFragmentManager().beginTransaction();
                AboutDialogFragment aboutDialog = new AboutDialogFragment();
                aboutDialog.show(transaction, "about");
                break;
            case R.id.action_customer_services:
                transaction = getFragmentManager().beginTransaction();
                CustomerServiceDialogFragment customerServicesDialog = new CustomerServiceDialogFragment();
                customerServicesDialog.show(transaction, "customer services");
                break;
            case R.id.action_privacy_policy:
                intent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
                intent.putExtra(MenuWebViewActivity.URL, getApplicationProperties().privacy_policy);
                startActivity(intent);
                break;
            case R.id.action_t_and_cs:
                intent = new Intent(getApplicationContext(), TermsAndConditionsActivity.class);
                intent.putExtra(MenuWebViewActivity.URL, getApplicationProperties().terms_and_conditions);
                startActivity(intent);
                break;
        }

        return true;
    }

    protected void returnResultToCallingActivity(int resultCode)
    {
        // refresh runs first, then an empty result intent is set and this activity is finished.
        refresh();
        Intent data = new Intent();
        setResult(resultCode, data);
        finish();
    }

    protected void toggleControlStatus(View view, boolean isEnabled)
    {
        // Only direct children are toggled: a nested group is enabled or disabled itself but its
        // contents are not, and a view that is not a group is left unchanged.
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++)
            {
                View control = group.getChildAt(i);

                //Plain text views are left alone; buttons and all other controls are toggled.
                if (!(control instanceof TextView) || control instanceof Button)
                {
                    // Button extends TextView, which is why the second test is needed; EditText
                    // also extends TextView, so input fields stay enabled.
                    control.setEnabled(isEnabled);
                }
            }
        }
    }

    protected void protectScreenAndShowProgressIndicator(View view, boolean isInRefreshMode)
    {
        // true disables the controls and shows progress; false re-enables them and hides it.
        toggleControlStatus(view, !isInRefreshMode);
        showProgressIndicator(isInRefreshMode);
    }

    protected void showYesNoMessageDialog(String text, String title, YesNoDialogFragment.UserSelectionListener listener)
    {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        YesNoDialogFragment messageDialog = YesNoDialogFragment.newInstance(text, title);

        transaction.addToBackStack(null);

        // Not cancelable, so the user must choose yes or no; the dialog is not stored in
        // weakMessageDialogFragment, so doBackgroundCheck leaves it open.
        messageDialog.setCancelable(false);
        messageDialog.setuserSelectionListener(listener);
        messageDialog.show(transaction, "message_dialog");
    }

    public void shakeView(View view)
    {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        view.startAnimation(shake);
        vibrate();
    }

    protected void vibrate()
    {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrator.vibrate takes milliseconds, so this is a 25 ms pulse that goes with the shake
        // animation.
        vibrator.vibrate(25);
    }

    @Override
    public void onUserInteraction()
    {
        // Runs on every touch or key event, and the timer reset runs on a background thread rather
        // than the main thread.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                MAMClient.instance().resetInactivityTimer();
                return null;
            }
        }.execute();
        super.onUserInteraction();

    }

    @Override
    public void forgottenPasscode()
    {
        // The dismiss listener is removed first so the lock-out in passcodeDialogClosed does not
        // run, and then this activity finishes.
        passcodeDialog.unregisterDissmissListener();
        passcodeDialog.dismiss();
        finish();
    }
}
