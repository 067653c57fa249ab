/*
 * Reads a stored passcode through Whorlwind fingerprint authentication, hands it to
 * MAMClient.setPasscode, and reports the outcome to a registered listener when the dialog closes.
 * onResume starts the read and keeps its subscription in a CompositeDisposable, and onPause and
 * onDismiss dispose it. Each read callback either records retrievedPasscode or failureMessage and
 * then calls dismiss, or only updates the status text and leaves the dialog open. onDismiss picks
 * onSuccess or onFail from those fields, so whatever they hold at dismissal decides the result. If
 * the user cancels, or nothing was recorded, onFail gets the current failureMessage, which may be
 * null.
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.FingerprintPasscodeManager;
import com.squareup.whorlwind.ReadResult;
import com.squareup.whorlwind.Whorlwind;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

public class FingerprintDialogFragment extends DialogFragment {

    // listener for the dialog result
    private FingerprintDialogFragmentListener mListener;

    // fingerprint
    private CompositeDisposable composite = null;
    // retrieved passcode
    private String retrievedPasscode = null;
    // failure message
    private String failureMessage = null;

    // screen items
    private TextView fingerprintStatus;
    private ProgressBar progressBar;
    private Button cancelButton;


    /**
     * Attaches an empty arguments Bundle; the dialog takes no parameters, so this is the same as
     * the plain constructor plus setArguments.
     */
    public static FingerprintDialogFragment newInstance() {
        FingerprintDialogFragment fragment = new FingerprintDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the Holo light theme. The layout is inflated with a null parent because the
        // AlertDialog supplies its own container once setView is called.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.fragment_fingerprint_dialog, null);
        builder.setView(v);

        // get the screen items
        progressBar = (ProgressBar) v.findViewById(R.id.fingerprintProgressBar);
        fingerprintStatus = (TextView) v.findViewById(R.id.fingerprint_status);
        cancelButton = (Button) v.findViewById(R.id.cancel_button);
        // Cancel only dismisses. onDismiss then reports onFail unless a passcode was already
        // stored.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();

        // position the dialog at the top, below the action bar
        alertDialog.setCanceledOnTouchOutside(false);
        Window window = alertDialog.getWindow();
        // A fresh LayoutParams replaces the window's attributes. Its y offset equals the action
        // bar height, so the dialog sits just below the bar; this relies on the host activity
        // having an action bar.
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.gravity = Gravity.TOP | Gravity.CENTER;
        wlp.y = getActivity().getActionBar().getHeight();
        window.setAttributes(wlp);

        return alertDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Restores the cancel button and hides the spinner that the READY branch showed while the
        // passcode was being set.
        hideProgressBarAndEnableScreen();

        // A stored passcode takes priority over any failure message. With no listener registered,
        // the outcome is dropped.
        if (mListener != null) {
            if (retrievedPasscode != null) {
                mListener.onSuccess(retrievedPasscode);
            } else {
                mListener.onFail(failureMessage);
            }
        }

        // finished with fingerprint
        if (composite != null) {
            // Stops the fingerprint read. composite is null here if onPause already disposed and
            // cleared it, hence the check.
            composite.dispose();
        }
        super.onDismiss(dialog);
    }

    public void registerListener(FingerprintDialogFragmentListener listener) {
        mListener = listener;
    }

    public void unregisterListener() {
        mListener = null;
    }

    @Override
    public void onResume() {

        // make sure passcode is available and fingerprint supported on device
        if (!FingerprintPasscodeManager.isPasscodeAvailable(getActivity().getApplicationContext())
                || !FingerprintPasscodeManager.isFingerprintSupported(getActivity().getApplicationContext())) {
            // With no stored passcode or no fingerprint support, the dialog closes at once and the
            // listener gets onFail with no message. super.onResume still runs in this branch.
            dismiss();
            super.onResume();
        } else {

            final Whorlwind whorlwindContext = FingerprintPasscodeManager.getWhorlwindContext(getActivity());
            // A new composite is made on every resume because onPause disposes and nulls the
            // previous one.
            composite = new CompositeDisposable();

            // get the passcode using Whorlwind API
            composite.add(FingerprintPasscodeManager.getPasscode(whorlwindContext, getActivity(), new Consumer<ReadResult>() {
                @Override
                public void accept(final ReadResult result) {
                    // Each ReadResult from the Whorlwind read arrives here. Only READY,
                    // UNRECOVERABLE_ERROR and unknown states close the dialog; the others leave it
                    // waiting.
                    switch (result.readState) {
                        case NEEDS_AUTH:
                            // waiting for the user's fingerprint
                            break;
                        case AUTHORIZATION_ERROR:
                            // The dialog stays open and the read subscription keeps running, so
                            // the user can try again.
                            fingerprintStatus.setText("Fingerprint authentication failed");
                            break;
                        case RECOVERABLE_ERROR:
                            // show the recoverable error message as status text
                            fingerprintStatus.setText(result.message.toString());
                            break;
                        case READY:
                            // A READY result without a value means no stored passcode could be
                            // read, so the dialog closes with no failure message.
                            if (result.value != null) {
                                // Cancel is disabled while the server call runs, so the user
                                // cannot close the dialog mid-request.
                                showProgressBarAndDisableScreen();
                                fingerprintStatus.setText(getActivity().getString(R.string.fingerprint_dialog_fingerprint_accepted));
                                // fingerprint accepted, set the session passcode again
                                MAMClient.instance().setPasscode(getActivity().getApplication(), result.value.utf8(),
                                        new SuccessHandlers.OnSetPasscode() {

                                            @Override
                                            public void onSuccess() {
                                                // The passcode is recorded only after the server
                                                // accepts it, so onDismiss reports success only in
                                                // that case.
                                                retrievedPasscode = result.value.utf8();
                                                dismiss();
                                            }
                                        },
                                        new AppClientErrorHandler() {
                                            @Override
                                            public void onAppClientError(AppClientError error) {
                                                if (error instanceof SystemError) {
                                                    // System errors log their throwable and server
                                                    // errors log their detail text; other AppClientError
                                                    // types are not logged.
                                                    Crashlytics.logException(((SystemError) error).getThrowable());
                                                } else if (error instanceof ServerError) {
                                                    Crashlytics.log(((ServerError) error).getServerErrorDetail());
                                                }
                                                // Setting the message before dismiss makes onDismiss
                                                // call onFail with this text.
                                                failureMessage = "Fingerprint authentication failed";
                                                dismiss();
                                            }
                                    }
                                );
                            } else {
                                // fingerprint value no longer available
                                dismiss();
                            }
                            break;
                        case UNRECOVERABLE_ERROR:
                            // The Whorlwind message becomes the failure text passed to onFail.
                            failureMessage = result.message.toString();
                            dismiss();
                            break;
                        default:
                            // Any other read state closes the dialog with whatever failureMessage
                            // already holds.
                            dismiss();
                            break;
                    }
                }
            }));
            // Called after the subscription is set up, in both branches.
            super.onResume();
        }
    }

    @Override
    public void onPause() {
        // Disposing here stops fingerprint listening while the dialog is hidden; onResume starts a
        // fresh read when it returns.
        if (composite != null) {
            composite.dispose();
            composite = null;
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the listener so a later dismissal does not call back into a host that has
        // detached.
        mListener = null;
    }

    private void showProgressBarAndDisableScreen() {
        progressBar.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(false);
    }

    private void hideProgressBarAndEnableScreen() {
        cancelButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * This is the callback interface implemented by host class to receive response from interactions of this dialog
     */
    public interface FingerprintDialogFragmentListener {
        void onSuccess(String passcode);
        /**
         * The failureMessage argument may be null, for example after cancel or when fingerprint is
         * unavailable.
         */
        void onFail(String failureMessage);
    }
}
