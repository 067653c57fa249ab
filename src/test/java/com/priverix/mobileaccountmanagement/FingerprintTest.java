/*
 * Checks the fingerprint settings screen and the fingerprint unlock; @Before sets the device up to
 * report fingerprint hardware and one enrolled finger. Turning fingerprint on asks for the
 * passcode, checks it with the issuer and stores an encrypted copy in the fingerprint_passcode
 * preferences. Unlocking from the landing screen then shows a fingerprint dialog instead of the
 * passcode dialog. The sensor shadow decides whether a read succeeds or fails, and a cancel, a
 * failure or a lockout falls back to the passcode dialog. Tests wait for the stored key with
 * Host.settle, because storing it finishes asynchronously.
 */
package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.activities.FingerprintSettingsActivity;
import com.priverix.mobileaccountmanagement.activities.HomeActivity;
import com.priverix.mobileaccountmanagement.activities.LandingScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import server.Bank;
import server.IssuerServer;

/** Fingerprint settings and the fingerprint unlock, on a device with an enrolled finger. */
@RunWith(AppTestRunner.class)
public class FingerprintTest {

    /**
     * The shadow of the system FingerprintManager, used to report detected hardware and to trigger
     * success or failure.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void device() {
        Host.startServers();
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor = Shadow.extract(Host.app().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
    }

    private static SharedPreferences stored() {
        // Mode 0 is MODE_PRIVATE; only the presence of the encrypted key is checked, never its
        // value.
        return Host.app().getSharedPreferences("fingerprint_passcode", 0);
    }

    private static DialogFragment dialog(Activity activity, String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static String text(DialogFragment dialog, int id) {
        TextView view = (TextView) dialog.getDialog().findViewById(id);
        // Returns null when the view is hidden, so assertNull means no error is shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** From Home's menu: Fingerprint settings, flip the switch and tap Set. */
    private static Activity flipAndSet(Activity home) {
        shadowOf(home).clickMenuItem(R.id.action_fingerprint_settings);
        Activity settings = Host.follow();
        assertEquals(FingerprintSettingsActivity.class, settings.getClass());
        // performClick toggles the switch; tapping Set then either asks for the passcode or, when
        // turning fingerprint off, finishes at once.
        settings.findViewById(R.id.fingerprint_switch).performClick();
        Host.tap(settings.findViewById(R.id.continue_button));
        return settings;
    }

    /** Alice signs in and turns fingerprint on with her passcode 2580. */
    private static Activity aliceWithFingerprintOn() {
        Activity home = Host.signInAlice();
        Activity settings = flipAndSet(home);
        Host.enterPasscode(settings, "2580");
        // The wait matters: without it, the unlock could run before the encrypted copy is stored
        // and would show the passcode dialog instead.
        Host.settle(() -> stored().contains("encrypted_fingerprint_passcode"), 5000);
        return home;
    }

    /** The landing screen's Log in, as after the app was left: MainActivity unlocks the session. */
    private static Activity unlock() {
        Activity landing = Host.launch(LandingScreenActivity.class);
        Host.tap(landing.findViewById(R.id.login_button));
        return Host.follow();
    }

    @Test
    public void turningFingerprintOnStoresTheConfirmedPasscodeAndOffRemovesIt() {
        Activity home = Host.signInAlice();
        Activity settings = flipAndSet(home);
        DialogFragment passcode = dialog(settings, "passcode");
        Host.enterPasscode(settings, "1357");
        // A wrong passcode leaves two attempts and stores nothing.
        assertEquals(settings.getString(R.string.invalid_passcode, 2), text(passcode, R.id.errorMessage));
        assertFalse(stored().contains("encrypted_fingerprint_passcode"));
        Host.enterPasscode(settings, "2580");
        assertTrue(Host.settle(() -> stored().contains("encrypted_fingerprint_passcode"), 5000));
        assertTrue(settings.isFinishing());
        Bank.Certificate cert = IssuerServer.bank().certificates().get(0);
        // The right passcode resets the failure count and leaves the certificate unrevoked.
        assertEquals(0, cert.failures);
        assertFalse(cert.revoked);

        // Running flipAndSet again turns the switch off, removes the stored copy and finishes
        // without asking for a passcode.
        settings = flipAndSet(home);
        assertFalse(((Switch) settings.findViewById(R.id.fingerprint_switch)).isChecked());
        assertFalse(stored().contains("encrypted_fingerprint_passcode"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theFingerprintUnlocksTheSession() {
        aliceWithFingerprintOn();
        Activity main = unlock();
        // With a stored copy, the unlock shows the fingerprint dialog and no passcode dialog.
        assertNull(dialog(main, "passcode"));
        assertTrue(Host.texts(dialog(main, "fingerprint").getDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.fingerprint_status)));
        // A successful read hands back the stored passcode; settle lets the sign-in finish before
        // Home is followed.
        sensor.authenticationSucceeds();
        Host.settle();
        Activity home = Host.follow();
        assertEquals(HomeActivity.class, home.getClass());
        // Home's greeting comes from the server, asked with the passcode the fingerprint gave back
        assertTrue(Host.texts(home).contains("Welcome Alice"));
    }

    @Test
    public void aCancelledOrFailedReadFallsBackToThePasscodeDialog() {
        aliceWithFingerprintOn();
        Activity main = unlock();
        // Cancelling replaces the fingerprint dialog with the passcode dialog, which shows no
        // error.
        Host.tap(dialog(main, "fingerprint").getDialog().findViewById(R.id.cancel_button));
        assertNull(text(dialog(main, "passcode"), R.id.errorMessage));

        main = unlock();
        DialogFragment fingerprint = dialog(main, "fingerprint");
        // A failed read keeps the fingerprint dialog open and shows the failure in its status
        // line.
        sensor.authenticationFails();
        Host.settle();
        assertEquals("Fingerprint authentication failed", text(fingerprint, R.id.fingerprint_status));
        // The lockout error goes to the callback the shadow holds, which is read by reflection.
        FingerprintManager.AuthenticationCallback callback = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        Host.settle();
        // After a lockout the passcode dialog shows the sensor's message, and the passcode still
        // signs in.
        assertEquals(main.getString(R.string.fingerprint_dialog_unrecoverable_error, "Too many attempts"),
                text(dialog(main, "passcode"), R.id.errorMessage));
        Host.enterPasscode(main, "2580");
        assertEquals(HomeActivity.class, Host.follow().getClass());
    }
}
