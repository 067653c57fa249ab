/*
 * Drives the registration screens end to end against servers Host starts before each test, then
 * checks the screens and the records IssuerServer's bank holds. The helpers chain in order:
 * landing launches through the splash screen, step2 answers step 1 with Yes, fillStep2 and
 * fillStep3 fill and submit those forms, and step4 strings them together and returns the passcode
 * screen. Each step uses Host.follow to take the screen the previous tap opened, so the helpers
 * must run in that order. Errors are read from the shared register_error_text view, and the bank's
 * web accounts and certificates show whether anything reached the server.
 */
package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.webkit.WebView;

import com.priverix.mobileaccountmanagement.activities.HomeActivity;
import com.priverix.mobileaccountmanagement.activities.RegisterStep1NoCardWebActivity;
import com.priverix.mobileaccountmanagement.activities.RegisterStep3Activity;
import com.priverix.mobileaccountmanagement.activities.RegisterStep4Activity;
import com.priverix.mobileaccountmanagement.activities.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.Bank;
import server.IssuerServer;

/** Registration, from the landing screen's Register option to the screen it signs in to. */
@RunWith(AppTestRunner.class)
public class RegistrationTest {

    /**
     * Card number of the cardholder the bank records as CH1003.
     */
    private static final String CAROL_PAN = "5355220030003010";

    @Before
    public void servers() {
        Host.startServers();
    }

    /** The launcher starts the app; the splash screen initialises the SDK and opens the landing screen. */
    static Activity landing() {
        // The intent carries the launcher action and category, as a launch from the home screen
        // would, and names SplashActivity explicitly; follow then returns the landing screen the
        // splash screen opened.
        Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(Host.app(), SplashActivity.class));
        return Host.follow();
    }

    /** Taps the date field, turns the picker to the date (month from 0) and taps Set. */
    static void pickDate(Activity activity, int fieldId, int year, int month, int day) {
        // Taps the field's inner control_layout, not the field itself, to open the picker dialog.
        // The dialog must already be added when findFragmentByTag runs, or picker is null.
        Host.tap(activity.findViewById(fieldId).findViewById(R.id.control_layout));
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("date_picker_popup");
        ((DatePicker) picker.getView().findViewById(R.id.expiryDatePicker)).updateDate(year, month, day);
        Host.tap(picker.getView().findViewById(R.id.buttonSet));
    }

    private static Activity step2(Activity landing) {
        Host.tap(landing.findViewById(R.id.register_new_account_layout));
        Host.tap(Host.follow().findViewById(R.id.register_step_1_yes_button));
        return Host.follow();
    }

    /**
     * The two email fields are typed separately so a test can make them differ. month counts from
     * 0, so 10 is the eleventh month. A valid form opens step 3 for Host.follow.
     */
    private static void fillStep2(Activity step2, String email, String confirm, String pan, int year, int month, int day) {
        Host.type(step2.findViewById(R.id.register_step_2_email), email);
        Host.type(step2.findViewById(R.id.register_step_2_email_confirm), confirm);
        Host.type(step2.findViewById(R.id.register_step_2_card_number), pan);
        pickDate(step2, R.id.register_step_2_dob, year, month, day);
        Host.tap(step2.findViewById(R.id.register_step_2_continue_button));
    }

    private static void fillStep3(Activity step3, String username, String password, String confirm) {
        Host.type(step3.findViewById(R.id.register_step_3_username), username);
        Host.type(step3.findViewById(R.id.register_step_3_password), password);
        Host.type(step3.findViewById(R.id.register_step_3_password_confirm), confirm);
        // September: the picker shows the UK abbreviation "Sept"
        pickDate(step3, R.id.register_step_3_memorable_date, 2001, 8, 9);
        Host.type(step3.findViewById(R.id.register_step_3_security_question_answer), "Rex");
        Host.tap(step3.findViewById(R.id.register_step_3_continue_button));
    }

    /** Steps 1 to 3 for the cardholder of the card, up to the passcode step. */
    private static Activity step4(String pan, int dobYear, int dobMonth, int dobDay, String username) {
        Activity step2 = step2(landing());
        fillStep2(step2, "me@example.com", "me@example.com", pan, dobYear, dobMonth, dobDay);
        Activity step3 = Host.follow();
        fillStep3(step3, username, "Holiday22", "Holiday22");
        return Host.follow();
    }

    /** Types the digits one by one, as the keypad does, into a passcode row. */
    private static void typeRow(Activity step4, String row, String digits) {
        // Each of the four boxes has an id built from the row ("first" or "second") and its
        // position 0 to 3, looked up by name. digits needs at least four characters or substring
        // throws; extra ones are ignored.
        for (int i = 0; i < 4; i++) {
            int id = step4.getResources().getIdentifier("register_step_4_passcode_" + row + "_row_" + i, "id", step4.getPackageName());
            ((EditText) step4.findViewById(id)).setText(digits.substring(i, i + 1));
        }
        // Settling after the last digit lets the screen check the completed row, so an error can
        // be read straight after filling one row.
        Host.settle();
    }

    /**
     * Returns null while the error text is hidden, so "no error" is told apart from any message.
     */
    private static String error(Activity activity) {
        TextView error = (TextView) activity.findViewById(R.id.register_error_text);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void leavingWhileRegistrationRunsStillOpensHome() {
        Activity step4 = step4(CAROL_PAN, 1992, 10, 30, "carol");
        typeRow(step4, "first", "2580");
        typeRow(step4, "second", "2580");
        // Clicked directly rather than through Host.tap, so the leave and return below fall while
        // the registration the click started is still running; Home must still follow.
        step4.findViewById(R.id.register_step_4_sign_in_button).performClick();
        Host.leaveAndReturn(step4);
        assertEquals(HomeActivity.class, Host.follow().getClass());
    }

    @Test
    public void registeringWithACardCreatesTheWebAccountAndOpensHome() {
        Activity step4 = step4(CAROL_PAN, 1992, 10, 30, "carol");
        typeRow(step4, "first", "2580");
        typeRow(step4, "second", "2580");
        Host.tap(step4.findViewById(R.id.register_step_4_sign_in_button));
        Activity home = Host.follow();
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(Host.texts(home).contains("Welcome Carol"));

        // The stored account holds the password and memorable date from step 3, the security
        // question the screen starts with (the test never changes it) and the typed answer.
        Bank.WebAccount web = IssuerServer.bank().webAccount("carol");
        assertEquals("Holiday22", web.password);
        assertEquals("09092001", web.memorableDate);
        assertEquals("What was the name of your first pet?", web.securityQuestion);
        assertEquals("Rex", web.securityAnswer);
        // The first certificate belongs to cardholder CH1003 and carries the passcode typed at
        // step 4.
        Bank.Certificate cert = IssuerServer.bank().certificates().get(0);
        assertEquals("CH1003", cert.cardholderRef);
        assertEquals("2580", cert.passcode);

        // Once registered, the landing screen no longer offers Register.
        assertEquals(View.GONE, landing().findViewById(R.id.register_new_account_layout).getVisibility());
    }

    @Test
    public void registeringWithoutACardShowsTheTravelMoneyCardPage() {
        Host.tap(landing().findViewById(R.id.register_new_account_layout));
        Host.tap(Host.follow().findViewById(R.id.register_step_1_no_button));
        Activity web = Host.follow();
        assertEquals(RegisterStep1NoCardWebActivity.class, web.getClass());
        // The web screen's title is the register help text and its web view has loaded the travel
        // money card page from the local test server.
        assertEquals(web.getString(R.string.register_help), web.getTitle().toString());
        assertEquals("http://localhost:18089/pages/travel_money_card",
                shadowOf((WebView) web.findViewById(R.id.full_tab_webview)).getLastLoadedUrl());
    }

    @Test
    public void mistakesShowTheirMessagesAndSendNothing() {
        Activity step2 = step2(landing());
        fillStep2(step2, "carol@example.com", "carol@example.org", CAROL_PAN, 1992, 10, 30);
        assertEquals(step2.getString(R.string.emails_donot_match), error(step2));
        // This number differs from CAROL_PAN only in its last digit and is refused as invalid;
        // neither refused attempt opened another screen.
        fillStep2(step2, "carol@example.com", "carol@example.com", "5355220030003011", 1992, 10, 30);
        assertEquals(step2.getString(R.string.invalid_card_number), error(step2));
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
        fillStep2(step2, "carol@example.com", "carol@example.com", CAROL_PAN, 1992, 10, 30);

        Activity step3 = Host.follow();
        assertEquals(RegisterStep3Activity.class, step3.getClass());
        // "Hol22" is typed in both fields, so they match and only the length rule fails.
        fillStep3(step3, "carol", "Hol22", "Hol22");
        assertEquals(step3.getString(R.string.passwords_minimum_length), error(step3));
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
        fillStep3(step3, "carol", "Holiday22", "Holiday22");

        Activity step4 = Host.follow();
        assertEquals(RegisterStep4Activity.class, step4.getClass());
        // 4567 is refused as a run and 9990 as repeated numbers, each as soon as the first row is
        // full; 2580 passes both, and only the sign-in tap compares the two rows.
        typeRow(step4, "first", "4567");
        assertEquals(step4.getString(R.string.invalid_passcode_run_of_numbers_text), error(step4));
        typeRow(step4, "first", "9990");
        assertEquals(step4.getString(R.string.invalid_passcode_repeated_numbers_text), error(step4));
        typeRow(step4, "first", "2580");
        typeRow(step4, "second", "2581");
        Host.tap(step4.findViewById(R.id.register_step_4_sign_in_button));
        assertEquals(step4.getString(R.string.passcodes_do_not_match), error(step4));

        // After every refusal, no screen was started and the bank holds neither a "carol" account
        // nor any certificate.
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
        assertNull(IssuerServer.bank().webAccount("carol"));
        assertTrue(IssuerServer.bank().certificates().isEmpty());
    }

    @Test
    public void theServersRefusalsShowTheirTexts() {
        // The username "alice" is already taken, so the server refuses it after step 4 and CH1003
        // is left with no web account.
        Activity step4 = step4(CAROL_PAN, 1992, 10, 30, "alice");
        typeRow(step4, "first", "2580");
        typeRow(step4, "second", "2580");
        Host.tap(step4.findViewById(R.id.register_step_4_sign_in_button));
        assertEquals(step4.getString(R.string.username_already_exists), error(step4));
        assertNull(IssuerServer.bank().cardholder("CH1003").web);

        // A different card whose holder already has a web account is refused with
        // account_already_exists, and no certificate is issued.
        step4 = step4("5355220010001018", 1985, 2, 14, "alice2");
        typeRow(step4, "first", "2580");
        typeRow(step4, "second", "2580");
        Host.tap(step4.findViewById(R.id.register_step_4_sign_in_button));
        assertEquals(step4.getString(R.string.account_already_exists), error(step4));
        assertNull(IssuerServer.bank().webAccount("alice2"));
        assertTrue(IssuerServer.bank().certificates().isEmpty());
    }
}
