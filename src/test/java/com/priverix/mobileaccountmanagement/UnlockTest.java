/*
 * Tests unlocking with the passcode after a restart. Setup signs in, keeps the first certificate
 * the bank holds, terminates the MAMClient instance and launches MainActivity again, which then
 * shows the "passcode" dialog. The tests drive that dialog: the right passcode opens HomeActivity;
 * three wrong ones revoke the kept certificate at the bank, sign the client out and lead to
 * SignInActivity with the blocked text; a tap outside leaves the dialog open; the
 * forgotten-passcode button leads to sign-in with the reset hint.
 */
package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.priverix.macman.sdk.MAMClient;
import com.priverix.mobileaccountmanagement.activities.HomeActivity;
import com.priverix.mobileaccountmanagement.activities.MainActivity;
import com.priverix.mobileaccountmanagement.activities.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.Bank;
import server.IssuerServer;

/** Unlocking with the passcode after a restart, with the certificate kept from the sign-in. */
@RunWith(AppTestRunner.class)
public class UnlockTest {

    /**
     * Kept from before the restart, so that after the passcode is blocked the test can look the
     * same certificate up by id at the bank. get(0) needs the sign-in to have left at least one
     * certificate.
     */
    private Bank.Certificate certificate;
    private Activity main;

    @Before
    public void signInThenRestart() {
        Host.startServers();
        Host.signInAlice();
        certificate = IssuerServer.bank().certificates().get(0);
        // Terminating the client before relaunching makes MainActivity start as it would after a
        // restart, so it asks for the passcode.
        MAMClient.instance().terminate();
        main = Host.launch(MainActivity.class);
    }

    /**
     * The dialog is looked up again on every call and returned, so a caller can read its error
     * message after a failed attempt.
     */
    private View enterPasscode(String passcode) {
        View dialog = Host.dialog(main, "passcode");
        Host.type(dialog.findViewById(R.id.passcode), passcode);
        Host.tap(dialog.findViewById(R.id.continue_button));
        return dialog;
    }

    @Test
    public void theRightPasscodeOpensHome() {
        // 2580 is the passcode that opens the session; any other, such as 1111, counts as a wrong
        // attempt.
        enterPasscode("2580");
        assertEquals(HomeActivity.class, Host.follow().getClass());
        assertTrue(main.isFinishing());
    }

    @Test
    public void wrongPasscodesShowTheAttemptsLeftAndTheThirdBlocks() {
        View dialog = enterPasscode("1111");
        // Three attempts are allowed, so the first wrong passcode leaves 2. That count fills the
        // single placeholder of invalid_passcode.
        assertEquals(String.format(main.getString(R.string.invalid_passcode), 2), ((TextView) dialog.findViewById(R.id.errorMessage)).getText().toString());
        enterPasscode("1111");
        enterPasscode("1111");

        // The third wrong passcode blocks the passcode. The certificate kept in setup is now
        // revoked at the bank, and the client is no longer signed in.
        assertTrue(IssuerServer.bank().certificate(certificate.id).revoked);
        assertFalse(MAMClient.instance().isSignedIn());
        Activity signIn = Host.follow();
        assertEquals(SignInActivity.class, signIn.getClass());
        assertTrue(Host.texts(signIn).contains(main.getString(R.string.passcode_blocked)));
    }

    @Test
    public void aTapOutsideThePasscodeDialogKeepsItAndTheDigitsTyped() {
        // Touch dispatch and isShowing() belong to the Dialog itself, so it is taken from the
        // fragment rather than found by its content view.
        Dialog dialog = Host.dialogFragment(main, "passcode").getDialog();
        Host.type(dialog.findViewById(R.id.passcode), "25");
        long now = SystemClock.uptimeMillis();
        // A DOWN and then an UP 50 ms later, both at (-50, -50), lie outside the dialog's window,
        // which is what a tap outside looks like.
        dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -50, -50, 0));
        dialog.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, -50, -50, 0));
        Host.settle();
        assertTrue(dialog.isShowing());
        assertEquals("25", dialog.findViewById(R.id.passcode).toString());
    }

    @Test
    public void forgottenPasscodeLeadsToSignIn() {
        Host.tap(Host.dialog(main, "passcode").findViewById(R.id.forgotten_passcode_button));
        Activity signIn = Host.follow();
        assertEquals(SignInActivity.class, signIn.getClass());
        assertTrue(Host.texts(signIn).contains(main.getString(R.string.reset_passcode_hint_prompt)));
    }
}
