/*
 * Lets the user turn fingerprint sign-in on or off. On each resume the switch is set on when
 * fingerprint is supported and a passcode is stored, and the Set button is enabled only while the
 * switch differs from that state. Saving with the switch on asks for the passcode in a dialog and
 * stores it; saving with it off stores a null passcode and closes the screen. Leaving with unsaved
 * changes first asks whether to save.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.FingerprintPasscodeManager;
import com.priverix.mobileaccountmanagement.fragments.PasscodeDialogFragment;
import com.priverix.mobileaccountmanagement.fragments.YesNoDialogFragment;

public class FingerprintSettingsActivity extends MobileAccountManagementActivity {


    private LinearLayout content_layout;
    private Button setButton;
    private Switch fingerprintAuthenticationSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerprint_settings_activity);

        content_layout = (LinearLayout) findViewById(R.id.content_layout);
        fingerprintAuthenticationSwitch = (Switch) findViewById(R.id.fingerprint_switch);

        setButton = (Button) findViewById(R.id.continue_button);
        setButton.setText(R.string.set_button);
        // Stays disabled until the switch differs from the stored state.
        enableSetButton(false);

        fingerprintAuthenticationSwitch.setOnCheckedChangeListener((new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Recomputed on every toggle, so switching back to the stored state disables Set
                // again.
                enableSetButton(checkForChangesToSettings());
            }
        }));
    }

    protected void enableSetButton(boolean enable) {
        setButton.setEnabled(enable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume. A setChecked that changes the state also fires the listener,
        // which recomputes the button.
        getFingerprintAuthenticationSettings();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // "Yes" saves, which may open the passcode dialog; "no" discards the change and closes the
        // screen.
        if (checkForChangesToSettings()) {
            YesNoDialogFragment.UserSelectionListener listener = new YesNoDialogFragment.UserSelectionListener() {
                @Override
                public void selectedResponse(boolean yesOptionSelected) {
                    if (yesOptionSelected) {
                        setFingerprintAuthenticationSettings();
                    } else {
                        finish();
                    }
                }
            };
            showYesNoMessageDialog(getString(R.string.unsaved_fingerprint_settings), getString(R.string.fingerprint_authentication_activity_label), listener);
        } else {
            super.onBackPressed();
        }
    }

    private boolean checkForChangesToSettings() {
        // True when the switch disagrees with the stored state. For example, with the switch on
        // but no passcode stored, this returns true.
        return (fingerprintAuthenticationSwitch.isChecked() != (FingerprintPasscodeManager.isFingerprintSupported(this) && FingerprintPasscodeManager.isPasscodeAvailable(this)));
    }

    private void getFingerprintAuthenticationSettings() {
        fingerprintAuthenticationSwitch.setChecked(FingerprintPasscodeManager.isFingerprintSupported(this) && FingerprintPasscodeManager.isPasscodeAvailable(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.progress_with_no_refresh, menu);
        return true;
    }

    public void onClickContinueButton(View view) {
        setFingerprintAuthenticationSettings();
    }

    public void setFingerprintAuthenticationSettings() {
        if (fingerprintAuthenticationSwitch.isChecked()) {
            // Storing the entered passcode closes the screen, and closing the dialog also finishes
            // the activity.
            showPasscodeDialog(null, new PasscodeDialogFragment.PasscodeDialogFragmentListener() {
                @Override
                public void passcodeEntered(String passcode) {
                    FingerprintPasscodeManager.setPasscode(FingerprintSettingsActivity.this, passcode);
                    finish();
                }

                @Override
                public void passcodeBlocked() {
                    // When the passcode is blocked, the user is sent to sign-in instead of saving.
                    displaySignInActivityWhenPasscodeIsBlocked();
                }

                @Override
                public void forgottenPasscode() {
                    FingerprintSettingsActivity.this.forgottenPasscode();
                }
            }, new PasscodeDialogFragment.PasscodeDialogDismissListener() {
                @Override
                public void passcodeDialogClosed() {
                    finish();
                }
            });
        } else {
            // With the switch off, null is stored as the passcode and the screen closes at once.
            FingerprintPasscodeManager.setPasscode(this, null);
            finish();
        }
    }

    public void onClickCancelButton(View view) {
        finish();
    }
}
