/*
 * Drives the Funding tab end to end under Robolectric against the issuer server: each test signs
 * in with multi-currency on or off, walks the screens through the Host helpers, then checks what
 * the screens show and the issuer's bank state for account A10001. Results go back through
 * Host.deliverResult one level at a time, child screen to parent, in the reverse of the order the
 * screens were opened. The private helpers at the end do the user's steps: finding rows, picking
 * menu items, filling the new-card form and entering the passcode. They also do the network's
 * part: authenticate and finished replace the web view's 3-D Secure pages, and duringOutage puts a
 * failing server on the issuer's port.
 */
package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.priverix.macman.sdk.model.CardPaymentResult;
import com.priverix.mobileaccountmanagement.activities.DeleteCardActivity;
import com.priverix.mobileaccountmanagement.activities.MultiCurrencyTopupAmount;
import com.priverix.mobileaccountmanagement.activities.SingleTopupConfirmationActivity;
import com.priverix.mobileaccountmanagement.activities.ThreeDSecure;
import com.priverix.mobileaccountmanagement.activities.TopupConfirmationActivity;
import com.priverix.mobileaccountmanagement.activities.TopupWithExistingCard;
import com.priverix.mobileaccountmanagement.application.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPopupMenu;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.Bank;
import server.IssuerServer;

/** The Funding tab's jobs: top-ups from stored and new cards, 3-D Secure, renaming and deleting cards. */
@RunWith(AppTestRunner.class)
public class FundingTest {

    /**
     * Fragment tag that every screen here uses for its result or error dialog; closeMessage and
     * the outage checks look dialogs up by it.
     */
    private static final String MESSAGE = "message_dialog";

    /**
     * Runs before each test so the servers answer on their ports before any screen sends a
     * request.
     */
    @Before
    public void servers() {
        Host.startServers();
    }

    /**
     * Bank amounts are in hundredths: the €50.00 top-up is recorded as 5000, and the £43.50 quote
     * plus the £1.08 fee gives the £44.58 charged, 4458 as srcAmount plus fee. The EUR balance
     * ends at 35000, the €350.00 home then shows.
     */
    @Test
    public void multiCurrencyTopupFromStoredCard() {
        Activity home = fundingTab(true);
        Activity amount = tapCard(home, "My Visa");
        assertEquals(MultiCurrencyTopupAmount.class, amount.getClass());
        Spinner to = amount.findViewById(R.id.currency_code_to);
        to.setSelection(0);                                  // EUR (GBP, the main currency, is preselected)
        Host.settle();
        Host.type(amount.findViewById(R.id.amount_to), "50");
        Host.tap(amount.findViewById(R.id.button_continue));
        Activity confirm = Host.follow();
        assertEquals(TopupConfirmationActivity.class, confirm.getClass());
        assertTrue(Host.texts(confirm).containsAll(List.of("My Visa", "£43.50", "€50.00", "£1.00 = €1.14", "£1.08", "£44.58")));
        // The date is computed from today, so the check holds on whatever day the test runs.
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.MONTH, 30);                     // My Visa's seeded expiry month, shown as stored
        assertTrue(Host.texts(confirm).contains(new SimpleDateFormat("MMM yyyy", Locale.UK).format(expiry.getTime())));

        confirmWithPasscode(confirm);
        assertEquals("The top-up was successful.", closeMessage(confirm));
        // Confirmation returns to the amount screen, which returns to home; only after the second
        // hand-back does home show the new balance.
        Host.deliverResult(confirm, amount);
        Host.deliverResult(amount, home);
        assertTrue(shows(home, "€350.00"));
        assertEquals(35000, IssuerServer.bank().available("A10001", "EUR"));
        Bank.Txn top = IssuerServer.bank().transactions("A10001").get(0);
        // get(0) is expected to be the entry this top-up added.
        assertEquals("TOP 5000 EUR 4458", top.type + " " + top.amount + " " + top.ccy + " " + (top.srcAmount + top.fee));
    }

    /**
     * With multi-currency off a stored card opens a screen with an add-money popup that shows the
     * fee before Continue. The total is £40.00 plus £0.50 = £40.50, the balance moves by the
     * £40.00 only (125000 to 129000), and the fee is recorded as 50.
     */
    @Test
    public void singleCurrencyTopupFromStoredCard() {
        Activity home = fundingTab(false);
        Activity topup = tapCard(home, "Debit Card");
        assertEquals(TopupWithExistingCard.class, topup.getClass());
        Host.type(Host.dialogFragment(topup, "add_money_popup").getDialog().findViewById(R.id.amount), "40");
        // The popup's fee text carries a leading space, so the match includes it.
        assertTrue(Host.dialogTexts(topup, "add_money_popup").contains(" £0.50"));
        Host.tapInDialog(topup, "add_money_popup", R.id.continue_button);
        Activity confirm = Host.follow();
        assertEquals(SingleTopupConfirmationActivity.class, confirm.getClass());
        assertTrue(Host.texts(confirm).containsAll(List.of("Debit Card", "£40.00", "£0.50", "£40.50")));

        confirmWithPasscode(confirm);
        assertEquals("The top-up was successful.", closeMessage(confirm));
        Host.deliverResult(confirm, topup);
        Host.deliverResult(topup, home);
        assertTrue(shows(home, "£1,669.02"));
        assertEquals(129000, IssuerServer.bank().available("A10001", "GBP"));
        assertEquals(50, IssuerServer.bank().transactions("A10001").get(0).fee);
    }

    /**
     * A new card also goes through the multi-currency amount screen. After the £30 top-up the
     * balance goes from 125000 to 128000, and the card is stored as entry 3, after the three
     * seeded cards.
     */
    @Test
    public void topupWithNewCardStoresIt() {
        Activity home = fundingTab(true);
        Activity form = newCardForm(home, "4012888888881881", "Alice Walker", "321", "Holiday Card");
        Host.tap(Host.withText(form, "Continue"));
        Activity amount = Host.follow();
        Host.type(amount.findViewById(R.id.amount_from), "30");
        Host.tap(amount.findViewById(R.id.button_continue));
        Activity confirm = Host.follow();
        // The number is shown masked, keeping its first six and last four digits.
        assertTrue(Host.texts(confirm).containsAll(List.of("Alice Walker", "4012 88** **** 1881", "Holiday Card", "Visa", "£30.75")));

        confirmWithPasscode(confirm);
        assertEquals("The top-up was successful.", closeMessage(confirm));
        Host.deliverResult(confirm, amount);
        Host.deliverResult(amount, form);
        // After the result the form is finishing, and nothing is handed on to home.
        assertTrue(form.isFinishing());
        assertEquals(128000, IssuerServer.bank().available("A10001", "GBP"));
        Bank.StoredCard stored = IssuerServer.bank().storedCards("A10001").get(3);
        assertEquals("Holiday Card VISA 4012888888881881", stored.nickname + " " + stored.cardType + " " + stored.pan);
        // Selecting the Funding tab again, the list then shows the new card.
        home.getActionBar().getTabAt(1).select();
        Host.settle();
        assertTrue(shows(home, "Holiday Card"));
    }

    /**
     * With this card, confirming opens the 3-D Secure screen instead of a message, and nothing is
     * credited until the issuer's page is answered.
     */
    @Test
    public void threeDSecureTopupWithNewCard() throws IOException {
        Activity home = fundingTab(false);
        Activity form = newCardForm(home, "4000000000003220", "Alice Walker", "123", "Web Card");
        Host.tap(Host.withText(form, "Continue"));
        addMoney(form, "100");
        Activity confirm = Host.follow();
        confirmWithPasscode(confirm);
        ThreeDSecure secure = (ThreeDSecure) Host.follow();
        assertEquals(125000, IssuerServer.bank().available("A10001", "GBP"));       // waits for the issuer

        // Answering Y approves: the screen's outcome goes back to the confirmation screen, which
        // shows the success message, and the £100 lands, taking the balance from 125000 to 135000.
        authenticate(secure, "Y");
        Host.deliverResult(secure, confirm);
        assertEquals("The top-up was successful.", closeMessage(confirm));
        Host.deliverResult(confirm, form);
        assertTrue(form.isFinishing());
        assertEquals(135000, IssuerServer.bank().available("A10001", "GBP"));
        assertEquals("Web Card", IssuerServer.bank().storedCards("A10001").get(3).nickname);
    }

    /**
     * Renaming keeps the card's place: the first card becomes Travel Visa and the order of the
     * other cards is unchanged.
     */
    @Test
    public void renameStoredCard() {
        Activity home = fundingTab(true);
        Activity rename = cardMenu(home, "My Visa", R.id.edit);
        Host.type(rename.findViewById(R.id.card_nickname), "Travel Visa");
        Host.tap(Host.withText(rename, "Continue"));
        // The rename is sent only after the passcode is entered.
        Host.enterPasscode(rename, "2580");
        assertEquals("The card has been renamed.", closeMessage(rename));
        Host.deliverResult(rename, home);
        assertEquals("Travel Visa", IssuerServer.bank().storedCards("A10001").get(0).nickname);
        assertCards(home, "Travel Visa", "Debit Card", "Secure Card");
    }

    /**
     * In multi-currency mode Delete opens its own screen; afterwards the issuer holds two of the
     * three cards and the list drops the deleted one.
     */
    @Test
    public void deleteStoredCard() {
        Activity home = fundingTab(true);
        Activity delete = cardMenu(home, "Debit Card", R.id.delete);
        assertEquals(DeleteCardActivity.class, delete.getClass());
        Host.tap(Host.withText(delete, "Delete card"));
        Host.enterPasscode(delete, "2580");
        assertFalse(delete.isFinishing());                 // the message stays until it is closed
        assertEquals("The card has been deleted.", closeMessage(delete));
        Host.deliverResult(delete, home);
        assertEquals(2, IssuerServer.bank().storedCards("A10001").size());
        assertCards(home, "My Visa", "Secure Card");
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void amountsTheCodeRefusesSendNothing() {
        // Neither empty nor zero input starts another screen, which the null next started activity
        // checks. An amount over the maximum is refused after a wait, so shows() polls for the
        // message. The button and field are enabled again so the amount can be changed, and the
        // balance stays at 125000.
        Activity home = fundingTab(true);
        Activity amount = tapCard(home, "My Visa");
        View go = amount.findViewById(R.id.button_continue);
        Host.tap(go);
        assertTrue(Host.texts(amount).contains("Enter an amount in one of the two fields."));
        Host.type(amount.findViewById(R.id.amount_from), "0");
        Host.tap(go);
        assertTrue(Host.texts(amount).contains("Enter a valid amount."));
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());

        Host.type(amount.findViewById(R.id.amount_from), "9000");        // the quote would pass the pocket's maximum
        Host.tap(go);
        assertTrue(shows(amount, "This would take the balance over its maximum"));
        assertTrue(go.isEnabled() && amount.findViewById(R.id.amount_from).isEnabled());
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
        assertEquals(125000, IssuerServer.bank().available("A10001", "GBP"));
    }

    @Test
    public void newCardMistakesAreShown() {
        // The form is filled with an empty number, name and code and the nickname of an existing
        // card, so one Continue collects four errors.
        Activity home = fundingTab(true);
        Activity form = newCardForm(home, "", "", "", "My Visa");
        form.findViewById(R.id.expiryDate).setEnabled(false);                      // as while a top-up is sent
        Host.tap(form.findViewById(R.id.expiryDate).findViewById(R.id.control_layout));
        // A disabled expiry control opens no date picker.
        assertNull(Host.dialogFragment(form, "date_picker_popup"));
        form.findViewById(R.id.expiryDate).setEnabled(true);
        Host.tap(form.findViewById(R.id.expiryDate).findViewById(R.id.datePicker));
        DatePicker picker = Host.dialogFragment(form, "date_picker_popup").getDialog().findViewById(R.id.expiryDatePicker);
        picker.updateDate(2020, 0, 1);                                    // expired: the picker keeps this month
        Host.tapInDialog(form, "date_picker_popup", R.id.buttonSet);
        // Compared with today's month in the same format, so the check does not depend on the run
        // date.
        assertEquals(new java.text.SimpleDateFormat("MMM yyyy", java.util.Locale.UK).format(new java.util.Date()),
                ((TextView) form.findViewById(R.id.expiryDate).findViewById(R.id.dateValue)).getText().toString());
        Host.tap(Host.withText(form, "Continue"));
        String shown = ((TextView) form.findViewById(R.id.errorMessage)).getText().toString();
        // The errors are joined into one text, each followed by CR LF, as the exact match further
        // down shows.
        for (String message : new String[]{"Enter a valid card number.", "Enter the first and last name on the card.",
                "Enter the security code from the back of the card.", "This nickname is already used by another card."}) {
            assertTrue(shown, shown.contains(message));
        }
        Host.type(form.findViewById(R.id.cardNumber), "4012888888881882");        // fails the Luhn check
        Host.type(form.findViewById(R.id.cardholderName), "Alice Walker");
        Host.type(form.findViewById(R.id.securityCode), "321");
        Host.type(form.findViewById(R.id.nickname), "debit card");                 // case aside, in use
        Host.tap(Host.withText(form, "Continue"));
        shown = ((TextView) form.findViewById(R.id.errorMessage)).getText().toString();
        // Only the two remaining faults are listed now, the number's first and the nickname's
        // second.
        assertEquals("Enter a valid card number.\r\nThis nickname is already used by another card.\r\n", shown);
        ((Spinner) form.findViewById(R.id.card_type)).setSelection(0);             // Maestro, no issue number or start date
        Host.settle();
        // These 16 digits get past the number checks, so only the missing issue number or start
        // date is reported.
        Host.type(form.findViewById(R.id.cardNumber), "6759649826438453");
        Host.tap(Host.withText(form, "Continue"));
        assertEquals("Maestro cards need an issue number or a start date.", ((TextView) form.findViewById(R.id.errorMessage)).getText().toString());
        Host.type(form.findViewById(R.id.cardNumber), "675964982643845300");      // 18 digits, a Maestro length
        Host.tap(Host.withText(form, "Continue"));
        assertEquals("Maestro cards need an issue number or a start date.", ((TextView) form.findViewById(R.id.errorMessage)).getText().toString());
        // None of these refusals has started a top-up screen.
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());

        // The rename screen applies the same nickname rule and stops before it asks for the
        // passcode.
        Activity rename = cardMenu(home, "My Visa", R.id.edit);
        Host.type(rename.findViewById(R.id.card_nickname), "Debit Card");
        Host.tap(Host.withText(rename, "Continue"));
        assertTrue(Host.texts(rename).contains("This nickname is already used by another card."));
        assertNull(Host.dialogFragment(rename, "passcode"));
    }

    @Test
    public void declinedThreeDSecureShowsTheFailure() throws IOException {
        // The Secure Card leads to 3-D Secure, and answering N declines. The failure shows both in
        // the message dialog and on the confirmation screen, Confirm is enabled again for another
        // try, and the balance stays at 125000.
        Activity home = fundingTab(true);
        Activity amount = tapCard(home, "Secure Card");
        Host.type(amount.findViewById(R.id.amount_from), "20");
        Host.tap(amount.findViewById(R.id.button_continue));
        Activity confirm = Host.follow();
        confirmWithPasscode(confirm);
        ThreeDSecure secure = (ThreeDSecure) Host.follow();
        authenticate(secure, "N");
        Host.deliverResult(secure, confirm);
        assertTrue(Host.dialogTexts(confirm, MESSAGE).contains("The top-up has failed."));
        assertTrue(Host.texts(confirm).contains("The top-up has failed."));
        assertTrue(confirm.findViewById(R.id.confirm).isEnabled());
        assertEquals(125000, IssuerServer.bank().available("A10001", "GBP"));
    }

    @Test
    public void failedDeleteLeavesTheScreenUsable() throws IOException {
        // The card is deleted through the API after the delete screen has opened, so the app's
        // request fails. The error text appears, the passcode dialog is gone, and a second tap on
        // Delete card asks for the passcode again, so the screen still takes input.
        Activity home = fundingTab(true);
        Activity delete = cardMenu(home, "Debit Card", R.id.delete);
        deleteOnServer("Debit Card");                                     // gone meanwhile (e.g. on the web)
        Host.tap(Host.withText(delete, "Delete card"));
        Host.enterPasscode(delete, "2580");
        assertTrue(shows(delete, "No stored card called Debit Card"));
        assertNull(Host.dialogFragment(delete, "passcode"));
        Host.tap(Host.withText(delete, "Delete card"));
        assertTrue(Host.dialogFragment(delete, "passcode") != null);
    }

    @Test
    public void singleCurrencyRefusalsAndFailures() throws IOException {
        // A lone point and 501 both fall outside 20 to 500; each keeps the popup open with the
        // same message, and no screen is started.
        Activity home = fundingTab(false);
        Activity topup = tapCard(home, "My Visa");
        addMoney(topup, ".");
        assertTrue(Host.dialogTexts(topup, "add_money_popup").contains("Enter an amount from 20 to 500."));
        addMoney(topup, "501");
        assertTrue(Host.dialogTexts(topup, "add_money_popup").contains("Enter an amount from 20 to 500."));
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
        Host.dialogFragment(topup, "add_money_popup").getDialog().cancel();             // back: the top-up is dropped
        Host.settle();
        // The top-up screen hands back to home, which must be current again before its row menu is
        // used.
        Host.deliverResult(topup, home);

        // In single-currency mode Delete is handled on home itself, with a DELETECARD confirmation
        // and then the passcode. The card is removed on the server between the two, so the request
        // fails: the message appears, the passcode dialog closes and the list is enabled again.
        Host.tap(row(home, "My Visa").findViewById(R.id.contextMenu));
        clickPopup(R.id.delete);
        Host.tapInDialog(home, "DELETECARD", R.id.yes_button);
        deleteOnServer("My Visa");
        Host.enterPasscode(home, "2580");
        assertTrue(shows(home, "The card could not be deleted."));
        assertNull(Host.dialogFragment(home, "passcode"));
        assertTrue(home.findViewById(R.id.fundingSourceList).isEnabled());
    }

    @Test
    public void singleCurrencyTopupsTellOfAServerOutage() throws IOException {
        // Stored-card and new-card single-currency top-ups are both confirmed during the outage.
        // Each shows the unable-to-complete message, the new-card Confirm is enabled again, and no
        // money has moved.
        Activity home = fundingTab(false);
        Activity topup = tapCard(home, "Debit Card");
        addMoney(topup, "40");
        Activity stored = Host.follow();
        duringOutage(() -> confirmWithPasscode(stored));
        assertTrue(Host.dialogTexts(stored, MESSAGE).contains(stored.getString(R.string.unable_to_complete_server_request)));

        Activity form = newCardForm(home, "4012888888881881", "Alice Walker", "321", "Holiday Card");
        Host.tap(Host.withText(form, "Continue"));
        addMoney(form, "30");
        Activity fresh = Host.follow();
        duringOutage(() -> confirmWithPasscode(fresh));
        assertTrue(Host.dialogTexts(fresh, MESSAGE).contains(fresh.getString(R.string.unable_to_complete_server_request)));
        assertTrue(fresh.findViewById(R.id.confirm).isEnabled());
        assertEquals(125000, IssuerServer.bank().available("A10001", "GBP"));
    }

    @Test
    public void multiCurrencyNewCardTopupTellsOfAServerOutage() throws IOException {
        // The multi-currency new-card path reports the outage the same way and can be confirmed
        // again.
        Activity form = newCardForm(fundingTab(true), "4012888888881881", "Alice Walker", "321", "Holiday Card");
        Host.tap(Host.withText(form, "Continue"));
        Activity amount = Host.follow();
        Host.type(amount.findViewById(R.id.amount_from), "30");
        Host.tap(amount.findViewById(R.id.button_continue));
        Activity confirm = Host.follow();
        duringOutage(() -> confirmWithPasscode(confirm));
        assertTrue(Host.dialogTexts(confirm, MESSAGE).contains(confirm.getString(R.string.unable_to_complete_server_request)));
        assertTrue(confirm.findViewById(R.id.confirm).isEnabled());
    }

    // ------------------------------------------------------------------ the user's steps

    /** Alice signed in, multi-currency on or off, on the Funding tab with her stored cards listed. */
    private static Activity fundingTab(boolean multiCurrency) {
        ((AccountManager) Host.app()).getApplicationProperties().multi_currency_enabled = multiCurrency;
        // The flag is written before signing in, so the screens built afterwards follow it; tab 1
        // is the Funding tab.
        Activity home = Host.signInAlice();
        home.getActionBar().getTabAt(1).select();
        Host.settle();
        return home;
    }

    /**
     * Looks only at rows currently laid out as children of the list and matches the nickname
     * exactly; a missing card fails the test, listing the names that are shown.
     */
    private static View row(Activity home, String nickname) {
        ListView list = home.findViewById(R.id.fundingSourceList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.stored_card_name);
            if (name != null && nickname.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no stored card " + nickname + " in " + cardNames(home));
    }

    /**
     * Rows without a card-name view are skipped.
     */
    private static List<String> cardNames(Activity home) {
        ListView list = home.findViewById(R.id.fundingSourceList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.stored_card_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** True once the screen shows the text (a request's answer may land a moment after settle()). */
    private static boolean shows(Activity activity, String text) {
        // Polls with a limit of 5000 and returns false if the text never appears, leaving the
        // assertion to fail.
        return Host.settle(() -> Host.texts(activity).contains(text), 5000);
    }

    private static void assertCards(Activity home, String... nicknames) {
        // Waits for the list to match, then asserts anyway, so a mismatch reports both lists.
        Host.settle(() -> cardNames(home).equals(List.of(nicknames)), 5000);
        assertEquals(List.of(nicknames), cardNames(home));
    }

    private static Activity tapCard(Activity home, String nickname) {
        ListView list = home.findViewById(R.id.fundingSourceList);
        View row = row(home, nickname);
        // The row's child index is passed as both position and id, which equals the adapter
        // position only while the list is scrolled to the top.
        list.performItemClick(row, list.indexOfChild(row), list.indexOfChild(row));
        Host.settle();
        return Host.follow();
    }

    /** Opens the card's menu and picks the item; returns the screen it opens. */
    /** Types the amount into the add-money popup and taps its Continue. */
    private static void addMoney(Activity screen, String amount) {
        Host.type(Host.dialogFragment(screen, "add_money_popup").getDialog().findViewById(R.id.amount), amount);
        Host.tapInDialog(screen, "add_money_popup", R.id.continue_button);
    }

    private static Activity cardMenu(Activity home, String nickname, int item) {
        // Taps the row's menu icon, then picks the item through the popup's listener.
        Host.tap(row(home, nickname).findViewById(R.id.contextMenu));
        clickPopup(item);
        return Host.follow();
    }

    private static void clickPopup(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the click listener of the most recent popup directly with the menu item, rather
        // than touching the shown menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Host.settle();
    }

    /** Add new card, then fills in the form as typed (Visa; expiry May 2030). */
    private static Activity newCardForm(Activity home, String pan, String name, String cvc, String nickname) {
        Host.tap(home.findViewById(R.id.addFundingSourceButton));
        Activity form = Host.follow();
        ((Spinner) form.findViewById(R.id.card_type)).setSelection(2);
        // Lets the form react to the card type chosen above before the fields are typed.
        Host.settle();
        Host.type(form.findViewById(R.id.cardNumber), pan);
        Host.type(form.findViewById(R.id.cardholderName), name);
        // The expiry is set only when a number is given, so the empty-form case keeps the form's
        // own expiry. DatePicker months count from zero, so 4 is May.
        if (!pan.isEmpty()) {
            Host.tap(form.findViewById(R.id.expiryDate).findViewById(R.id.datePicker));
            ((DatePicker) Host.dialogFragment(form, "date_picker_popup").getDialog().findViewById(R.id.expiryDatePicker)).updateDate(2030, 4, 1);
            Host.tapInDialog(form, "date_picker_popup", R.id.buttonSet);
        }
        Host.type(form.findViewById(R.id.securityCode), cvc);
        Host.type(form.findViewById(R.id.nickname), nickname);
        return form;
    }

    private static void confirmWithPasscode(Activity confirm) {
        Host.tap(confirm.findViewById(R.id.confirm));
        Host.enterPasscode(confirm, "2580");
    }

    /** Runs the step while the issuer is down (503) but for the passcode check, which it answers as ever. */
    private static void duringOutage(Runnable step) throws IOException {
        // The certificate id is read while the issuer still runs, for the passcode check's answer.
        String certificate = "{\"certificate\":\"" + IssuerServer.bank().certificates().get(0).id + "\"}";
        IssuerServer.running().stop();
        // The outage server binds the issuer's loopback port, so the app reaches it at the same
        // address; a backlog of 0 takes the system default.
        HttpServer outage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), IssuerServer.DEFAULT_PORT), 0);
        outage.createContext("/", ex -> {
            // Only paths ending in /validatedCertificate get a 200 with the certificate JSON, so
            // the passcode is accepted; every other request gets 503 with a plain-text body.
            boolean check = ex.getRequestURI().getPath().endsWith("/validatedCertificate");
            byte[] body = (check ? certificate : "Service unavailable").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", check ? "application/json" : "text/plain");
            ex.sendResponseHeaders(check ? 200 : 503, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        outage.start();
        try {
            step.run();
        } finally {
            outage.stop(0);
            IssuerServer.start();
        }
    }

    /** The message dialog's text, after tapping its OK. */
    private static String closeMessage(Activity activity) {
        // The texts are read before OK is tapped, since the dialog then closes; index 1 is taken
        // as the message line.
        List<String> texts = Host.dialogTexts(activity, MESSAGE);
        Host.tapInDialog(activity, MESSAGE, R.id.continue_button);
        return texts.get(1);
    }

    /**
     * Plays the device web view's part on the 3-D Secure screen: posts the screen's form data to the
     * issuer page it was pointed at, answers that page (Y approves, N declines), and hands each
     * finished page to the screen's web view client, running the script the client loads.
     */
    private static void authenticate(ThreeDSecure screen, String answer) throws IOException {
        // The request the screen was started with names the issuer page to post to.
        CardPaymentResult request = screen.getIntent().getParcelableExtra(ThreeDSecure.REQUEST_DATA);
        WebView web = screen.findViewById(R.id.full_tab_webview);
        String page = http("POST", request.getIssuerUrl(), screen.getURLPostDataAsString());
        finished(web, request.getIssuerUrl(), page);
        // Finds the form's action URL and MD value on the issuer page; without DOTALL both must
        // sit on one line, action first.
        Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"MD\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, form.find());
        // MD is URL-encoded and posted back with PaRes set to the answer, and the result page is
        // finished like the first one.
        finished(web, form.group(1), http("POST", form.group(1), "MD=" + URLEncoder.encode(form.group(2), "UTF-8") + "&PaRes=" + answer));
    }

    private static void finished(WebView web, String url, String html) {
        // onPageFinished makes the screen's client load a javascript: URL that hands the
        // flowEndPoint element to HTMLOUT; the assert checks that URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals("javascript:window.HTMLOUT.processHTML(document.getElementById('flowEndPoint').outerHTML);",
                shadowOf(web).getLastLoadedUrl());
        // Non-greedy, so the match stops at the first closing div; the element must be on one
        // line.
        Matcher end = Pattern.compile("<div id=\"flowEndPoint\".*?</div>").matcher(html);
        if (end.find()) {                                   // without the element the script throws
            ((ThreeDSecure) shadowOf(web).getJavascriptInterface("HTMLOUT")).processHTML(end.group());
        }
        Host.settle();
    }

    /** Deletes a stored card through the server's API with alice's certificate, as another device would. */
    private static void deleteOnServer(String nickname) throws IOException {
        // Sends the first certificate's id and passcode as headers; anything but 200 fails the
        // test here.
        Bank.Certificate cert = IssuerServer.bank().certificates().get(0);
        HttpURLConnection c = (HttpURLConnection) new URL(IssuerServer.running().url() + "/cust01/spon01/cardNicknames?nickname="
                + URLEncoder.encode(nickname, "UTF-8")).openConnection();
        c.setRequestMethod("DELETE");
        c.setRequestProperty("X-PPS-AS-Certificate", cert.id);
        c.setRequestProperty("X-PPS-AS-Passcode", cert.passcode);
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Posts the form as UTF-8 and returns the body. For status 400 and above the error stream is
     * read, so failure pages come back too.
     */
    private static String http(String method, String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
