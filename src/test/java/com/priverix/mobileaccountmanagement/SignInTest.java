/*
 * Covers signing in from the landing screen: a good sign-in opens home and issues a certificate,
 * while a refused password or a field mistake shows its own message and issues none; it also
 * checks the password field's eye and the memorable date field. fill types every field and taps
 * sign in, and tests call it again on the same screen to retry, so each attempt must replace the
 * previous one's message.
 */
package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.activities.HomeActivity;
import com.priverix.mobileaccountmanagement.activities.LandingScreenActivity;
import com.priverix.mobileaccountmanagement.activities.SignInActivity;
import com.priverix.mobileaccountmanagement.customcontrols.DateFieldWithPrompt;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.IssuerServer;

@RunWith(AppTestRunner.class)
public class SignInTest {

    @Before
    public void servers() {
        Host.startServers();
    }

    @Test
    public void signInWithCredentialsOpensHome() {
        Activity home = Host.signInAlice();
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(Host.texts(home).contains("Welcome Alice"));
        // The bank's first certificate carries the passcode signInAlice typed.
        assertEquals("2580", IssuerServer.bank().certificates().get(0).passcode);
    }

    /** The sign-in screen as Log in on the landing screen opens it. */
    private Activity signInScreen() {
        // Log in leads through one screen to another; the second follow returns the sign-in
        // screen.
        Activity landing = Host.launch(LandingScreenActivity.class);
        Host.tap(landing.findViewById(R.id.login_button));
        Host.follow();
        return Host.follow();
    }

    private void fill(Activity signIn, String username, String password, String passcode, String secondPasscode) {
        Host.type(signIn.findViewById(R.id.username), username);
        Host.type(signIn.findViewById(R.id.password), password);
        // The memorable date is always the same, so only username, password and passcodes vary
        // between calls.
        Host.typeMemorableDate(signIn.findViewById(R.id.memorableDate), "25121990");
        Host.type(signIn.findViewById(R.id.passcode), passcode);
        Host.type(signIn.findViewById(R.id.second_passcode), secondPasscode);
        Host.tap(signIn.findViewById(R.id.signin_button));
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void wrongPasswordShowsSignInFailedAndIssuesNoCertificate() {
        Activity signIn = signInScreen();
        fill(signIn, "alice", "Wrong123", "2580", "2580");
        // The server refuses the password, so no certificate exists and the screen stays open for
        // another try.
        assertEquals(signIn.getString(R.string.signin_failed), text(signIn, R.id.errorMessage));
        assertTrue(IssuerServer.bank().certificates().isEmpty());
        assertFalse(signIn.isFinishing());
        DateFieldWithPrompt memorableDate = (DateFieldWithPrompt) signIn.findViewById(R.id.memorableDate);
        // Disabling and then enabling the date field must reach its inner first field again, or
        // the date could not be typed after a refused attempt.
        memorableDate.setEnabled(false);                                 // as the screen does while it signs in
        memorableDate.setEnabled(true);
        assertTrue(memorableDate.findViewById(memorableDate.getFirstFocusId()).isEnabled());
    }

    @Test
    public void passwordFieldIsOneTextInputThatTheEyeReveals() {
        Activity signIn = signInScreen();
        ViewGroup password = (ViewGroup) signIn.findViewById(R.id.password);
        assertEquals(1, password.getChildCount());                                       // its layout, inflated once
        EditText input = (EditText) password.findViewById(R.id.inputField);
        // The input is a plain text class field that starts masked; each eye tap toggles between
        // no transformation, shown, and masked.
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType() & InputType.TYPE_MASK_CLASS);
        assertTrue(input.getTransformationMethod() != null);
        Host.tap(password.findViewById(R.id.eye_layout));
        assertNull(input.getTransformationMethod());
        Host.tap(password.findViewById(R.id.eye_layout));
        assertTrue(input.getTransformationMethod() != null);
    }

    @Test
    public void fieldMistakesShowTheirMessagesAndSendNothing() {
        Activity signIn = signInScreen();
        fill(signIn, "", "Password1", "2580", "2580");
        assertEquals(signIn.getString(R.string.username_is_invalid), text(signIn, R.id.userNameErrorMessage));

        fill(signIn, "alice", "Password1", "2580", "2581");
        // The passcode message is trimmed because the view's text may carry surrounding
        // whitespace.
        assertEquals(signIn.getString(R.string.passcodes_do_not_match), text(signIn, R.id.passcodeErrorMessage).trim());

        // Matching but too simple passcodes such as 1234 are refused on the device; none of the
        // three mistakes reached the server.
        fill(signIn, "alice", "Password1", "1234", "1234");
        assertEquals(signIn.getString(R.string.passcode_error_should_be_complicated), text(signIn, R.id.passcodeErrorMessage).trim());
        assertTrue(IssuerServer.bank().certificates().isEmpty());
    }

    @Test
    public void leavingTheSignInScreenAndComingBackAsksForNoPasscode() {
        Activity signIn = signInScreen();
        Host.leaveAndReturn(signIn);
        // No passcode is asked for while nobody has signed in yet.
        assertNull(Host.dialog(signIn, "passcode"));
    }

    @Test
    public void aMistakeAfterAFailedSignInShowsItsOwnMessage() {
        Activity signIn = signInScreen();
        fill(signIn, "alice", "Wrong123", "2580", "2580");
        // After the server's refusal, a local passcode mismatch must show its own message, and the
        // correct password then reaches home.
        fill(signIn, "alice", "Password1", "2580", "2581");
        assertEquals(signIn.getString(R.string.passcodes_do_not_match), text(signIn, R.id.passcodeErrorMessage).trim());
        fill(signIn, "alice", "Password1", "2580", "2580");
        assertEquals(HomeActivity.class, Host.follow().getClass());
    }
}
