/*
 * Drives whole screens under AppTestRunner against the IssuerServer bank, signed in through
 * Host.signInAlice, and checks both the texts shown and the bank's state afterwards. Screens are
 * reached by menu clicks followed by Host.follow, dialogs are looked up in an activity's fragment
 * manager by tag, and every wait goes through Host.settle with a time limit. The assertions assume
 * each test starts from the same bank: account A10001 with GBP 125000 and EUR 30000 in minor
 * units, one active card ending 1018 and one blocked card ending 1026.
 */
package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;


import com.priverix.mobileaccountmanagement.Utilities.FingerprintPasscodeManager;
import com.priverix.mobileaccountmanagement.activities.CardManagementBlockCardActivity;
import com.priverix.mobileaccountmanagement.activities.CardManagementRevealPinStep2Activity;
import com.priverix.mobileaccountmanagement.activities.HomeActivity;
import com.priverix.mobileaccountmanagement.activities.TransferConfirmationActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import server.Bank;
import server.IssuerServer;

/** Transfer between pockets, block and unblock a card, reveal the PIN, change the passcode. */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {

    private static final String ACCOUNT = "A10001";
    /**
     * Balances here are in minor units, so 125000 is £1,250.00.
     */
    private final Bank bank = IssuerServer.bank();

    @Before
    public void servers() {
        Host.startServers();
    }

    // ------------------------------------------------------------------ transfer

    @Test
    public void transferBetweenPocketsMovesTheMoneyAndHomeShowsIt() {
        HomeActivity home = transferTab();
        Host.type(home.findViewById(R.id.amount_from), "100");              // GBP to EUR, as offered
        Host.tap(home.findViewById(R.id.button_continue));
        // The confirmation screen starts asynchronously, so the test waits for it before
        // following.
        await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Activity confirmation = Host.follow();
        assertEquals(TransferConfirmationActivity.class, confirmation.getClass());
        // The rate text shows two decimals while the conversion uses a finer rate: 100 at 1.14
        // would be 114.00, so €114.94 means 1.1494.
        assertTrue(Host.texts(confirmation).containsAll(List.of("£100.00", "€114.94", "£1.00 = €1.14", "£0.00")));

        Host.tap(confirmation.findViewById(R.id.confirm));
        // Confirming asks for the passcode, and 2580 is alice's right one.
        Host.enterPasscode(confirmation, "2580");
        assertEquals(confirmation.getString(R.string.transfer_success_prompt), message(confirmation).get(1));
        // GBP goes 125000 - 10000 = 115000 and EUR goes 30000 + 11494 = 41494, both in minor
        // units.
        assertEquals(Long.valueOf(115000), bank.balances(ACCOUNT).get("GBP"));
        assertEquals(Long.valueOf(41494), bank.balances(ACCOUNT).get("EUR"));
        List<Bank.Txn> history = bank.transactions(ACCOUNT);
        // The transfer leaves two entries: a GBP one of -10000 typed TRD and an EUR one of 11494
        // typed TRC.
        assertTrue(history.stream().anyMatch(t -> t.type.equals("TRD") && t.ccy.equals("GBP") && t.amount == -10000));
        assertTrue(history.stream().anyMatch(t -> t.type.equals("TRC") && t.ccy.equals("EUR") && t.amount == 11494));

        // Dismissing the success dialog closes the confirmation and brings home back to tab 0.
        // Home must then reload to show the new totals with grouping, e.g. 115000 as "£1,150.00".
        Host.tap(dialog(confirmation, "message_dialog").getDialog().findViewById(R.id.continue_button));
        assertTrue(confirmation.isFinishing());
        assertEquals(0, home.getActionBar().getSelectedNavigationIndex());
        await(() -> Host.texts(home).containsAll(List.of("£1,150.00", "€414.94")));
    }

    @Test
    public void transferQuotesTheAmountTypedToThePenny() {
        HomeActivity home = transferTab();
        // In doubles, 1.15 * 100 is 114.99999999999999, so a conversion that truncated it would
        // quote £1.14.
        Host.type(home.findViewById(R.id.amount_from), "1.15");
        Host.tap(home.findViewById(R.id.button_continue));
        await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        assertTrue(Host.texts(Host.follow()).contains("£1.15"));
    }

    @Test
    public void transferMistakesShowTheirMessagesAndMoveNothing() {
        HomeActivity home = transferTab();
        int transactions = bank.transactions(ACCOUNT).size();
        // An empty amount is rejected on the screen at once, with no wait.
        Host.tap(home.findViewById(R.id.button_continue));
        assertTrue(Host.texts(home).contains(home.getString(R.string.value_cannot_be_empty)));

        Host.type(home.findViewById(R.id.amount_from), "5000");            // more than the GBP pocket holds
        Host.tap(home.findViewById(R.id.button_continue));
        // 5000 exceeds the £1,250.00 GBP balance, and this refusal arrives asynchronously, hence
        // the wait.
        await(() -> Host.texts(home).contains("Insufficient funds"));

        ((Spinner) home.findViewById(R.id.currency_code_to)).setSelection(1);  // GBP to GBP
        // The same currency on both sides is refused on the screen without a wait.
        Host.type(home.findViewById(R.id.amount_from), "10");
        Host.tap(home.findViewById(R.id.button_continue));
        assertTrue(Host.texts(home).contains(home.getString(R.string.sameKeys)));

        // None of the three mistakes started a screen, moved money or added a transaction.
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
        assertEquals(Long.valueOf(125000), bank.balances(ACCOUNT).get("GBP"));
        assertEquals(transactions, bank.transactions(ACCOUNT).size());
    }

    // ------------------------------------------------------------------ block and unblock

    @Test
    public void blockingTheActiveCardMovesItFromBlockToUnblock() {
        Activity home = Host.signInAlice();
        Activity block = fromMenu(home, R.id.action_card_management_block_card);
        Spinner cards = block.findViewById(R.id.card_spinner);
        // Only the active card is offered for blocking, shown masked.
        assertEquals(1, cards.getCount());
        assertEquals("5355********1018", cards.getSelectedItem().toString());
        Host.tap(block.findViewById(R.id.continue_button));
        assertEquals(block.getString(R.string.block_card_successful), message(block).get(1));
        assertEquals("B", bank.cardStatus("S1001"));
        Host.tap(dialog(block, "message_dialog").getDialog().findViewById(R.id.continue_button));
        assertTrue(block.isFinishing());

        // With its one active card blocked, the block screen offers none and disables continue.
        // Unblock now lists both blocked cards, the newly blocked one first.
        Activity again = fromMenu(home, R.id.action_card_management_block_card);
        assertTrue(Host.texts(again).contains(again.getString(R.string.block_card_no_cards_available)));
        assertFalse(again.findViewById(R.id.continue_button).isEnabled());
        Activity unblock = fromMenu(home, R.id.action_card_management_unblock_card);
        Spinner blocked = unblock.findViewById(R.id.card_spinner);
        assertEquals(2, blocked.getCount());
        assertEquals("5355********1018", blocked.getItemAtPosition(0).toString());
    }

    @Test
    public void unblockingTheBlockedCardMakesItActiveAndLeavesNoneToUnblock() {
        Activity home = Host.signInAlice();
        Activity unblock = fromMenu(home, R.id.action_card_management_unblock_card);
        // The card that starts blocked is preselected. After unblocking, the bank holds "A" for
        // S1002 and nothing is left to unblock.
        assertEquals("5355********1026", ((Spinner) unblock.findViewById(R.id.card_spinner)).getSelectedItem().toString());
        Host.tap(unblock.findViewById(R.id.continue_button));
        assertEquals(unblock.getString(R.string.unblock_card_successful), message(unblock).get(1));
        assertEquals("A", bank.cardStatus("S1002"));
        Host.tap(dialog(unblock, "message_dialog").getDialog().findViewById(R.id.continue_button));

        Activity again = fromMenu(home, R.id.action_card_management_unblock_card);
        assertTrue(Host.texts(again).contains(again.getString(R.string.unblock_card_no_cards_available)));
    }

    @Test
    public void blockScreenLeftWhileItsCardsLoadListsThemOnReturn() {
        Activity home = Host.signInAlice();
        shadowOf(home).clickMenuItem(R.id.action_card_management_block_card);
        Activity block;
        // Everything from creation through pause and resume happens while the bank's monitor is
        // held.
        synchronized (bank) {                                   // the issuer answers once the screen is back
            block = Robolectric.buildActivity(CardManagementBlockCardActivity.class,
                    shadowOf(Host.app()).getNextStartedActivity()).setup().pause().resume().get();
        }
        // Once the held answer comes through, the spinner must hold the one active card and
        // continue must be enabled, even though the screen was paused meanwhile.
        Host.settle();
        assertEquals(1, ((Spinner) block.findViewById(R.id.card_spinner)).getCount());
        assertTrue(block.findViewById(R.id.continue_button).isEnabled());
    }

    // ------------------------------------------------------------------ reveal PIN

    @Test
    public void revealPinShowsThePinForTheRevealTimeThenGoesHome() {
        Activity step2 = revealPinStep2(Host.signInAlice());
        // 123 is the right CVC, and the dialog's message carries reveal time 10 and PIN 1234.
        submitCvc(step2, "123");
        List<String> shown = message(step2);
        assertEquals(step2.getString(R.string.reveal_pin_message, 10, "1234"), shown.get(1));
        long shownAt = System.currentTimeMillis();
        // Home must follow within 15 seconds but no sooner than 8 seconds, which checks that the
        // 10-second reveal is not cut short while leaving some slack.
        await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 15000);
        assertTrue(System.currentTimeMillis() - shownAt > 8000);
        assertEquals(HomeActivity.class, Host.follow().getClass());
        assertTrue(step2.isFinishing());
    }

    @Test
    public void revealPinErrorsShowTheTextsTheyMapTo() {
        Activity home = Host.signInAlice();
        Activity step2 = revealPinStep2(home);
        // An empty CVC is refused at once, with no wait.
        submitCvc(step2, "");
        assertTrue(Host.texts(step2).contains(step2.getString(R.string.complete_cvc_code)));
        submitCvc(step2, "999");
        await(() -> Host.texts(step2).contains(step2.getString(R.string.reveal_pin_invalid_cvc)));
        // 999, 998 and 997 are three wrong tries on one token. The next token starts fresh, but
        // the card keeps counting, so 996 and 995 make five.
        submitCvc(step2, "998");
        submitCvc(step2, "997");                                           // the token's third wrong try
        assertEquals(step2.getString(R.string.reveal_pin_max_token_attempts), message(step2).get(1));
        Host.tap(dialog(step2, "message_dialog").getDialog().findViewById(R.id.continue_button));
        Activity homeAgain = Host.follow();

        // Reveal starts again from home, passes the passcode and gets a new step-2 screen.
        Activity step2Again = revealPinStep2(homeAgain);
        submitCvc(step2Again, "996");
        submitCvc(step2Again, "995");                                      // the card's fifth wrong try
        assertEquals(step2.getString(R.string.reveal_pin_max_pin_attempts), message(step2Again).get(1));
    }

    // ------------------------------------------------------------------ change passcode

    @Test
    public void changedPasscodeIsTheOneTheNextUnlockNeeds() {
        Activity home = Host.signInAlice();
        // The shadow fingerprint manager reports hardware and one enrolled print, and the passcode
        // is stored for fingerprint unlock before the change.
        ShadowFingerprintManager fingerprints = Shadow.extract(Host.app().getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        FingerprintPasscodeManager.setPasscode(Host.app(), "2580");
        await(() -> FingerprintPasscodeManager.isPasscodeAvailable(Host.app()));

        Activity change = fromMenu(home, R.id.action_change_passcode);
        typePasscodes(change, "2580", "1357", "1357");
        assertEquals(change.getString(R.string.change_passcode_successful), message(change).get(1));
        // The bank now holds 1357, and the passcode stored for fingerprints is cleared.
        assertEquals("1357", bank.certificates().get(0).passcode);
        assertFalse(FingerprintPasscodeManager.isPasscodeAvailable(Host.app()));
        Host.tap(dialog(change, "message_dialog").getDialog().findViewById(R.id.continue_button));
        assertTrue(change.isFinishing());

        // On return the passcode is asked for with no fingerprint dialog, since nothing is stored
        // for it.
        Host.leaveAndReturn(home);
        assertNull(dialog(home, "fingerprint"));
        // The old passcode fails with 2 attempts left, then the new one dismisses the passcode
        // dialog.
        Host.enterPasscode(home, "2580");
        await(() -> Host.texts(dialog(home, "passcode").getDialog().getWindow().getDecorView())
                .contains(home.getString(R.string.invalid_passcode, 2)));
        Host.enterPasscode(home, "1357");
        await(() -> dialog(home, "passcode") == null);
    }

    @Test
    public void passcodeChangeMistakesShowTheirMessages() {
        Activity change = fromMenu(Host.signInAlice(), R.id.action_change_passcode);
        // 1234 is refused as too simple and a mismatched confirmation is refused, both on the
        // screen. The bank's failure count staying at 0 shows that no passcode reached it.
        typePasscodes(change, "2580", "1234", "1234");
        assertTrue(Host.texts(change).contains(change.getString(R.string.passcode_error_should_be_complicated)));
        typePasscodes(change, "2580", "1357", "1358");
        assertTrue(Host.texts(change).contains(change.getString(R.string.new_confirm_passcode_do_not_match)));
        assertEquals(0, bank.certificates().get(0).failures);

        // A wrong current passcode does reach the bank: one failure is counted, 2 attempts are
        // shown and the passcode stays 2580.
        typePasscodes(change, "1111", "1357", "1357");                     // a wrong current passcode
        await(() -> Host.texts(change).contains(change.getString(R.string.invalid_passcode, 2)));
        assertEquals(1, bank.certificates().get(0).failures);
        assertEquals("2580", bank.certificates().get(0).passcode);
    }

    @Test
    public void aPasscodeChangeCutOffByAPauseLeavesTheScreenUsable() {
        Activity change = fromMenu(Host.signInAlice(), R.id.action_change_passcode);
        Host.type(change.findViewById(R.id.old_passcode), "2580");
        Host.type(change.findViewById(R.id.new_passcode), "1357");
        Host.type(change.findViewById(R.id.confirm_new_passcode), "1357");
        // The pause and resume come before Host.settle, so the interruption lands while the change
        // is still in progress, and both buttons must be usable afterwards.
        change.findViewById(R.id.continue_button).performClick();
        Host.inFront(true);
        Host.launched.pause().resume();
        Host.settle();
        assertTrue(change.findViewById(R.id.continue_button).isEnabled());
        assertTrue(change.findViewById(R.id.cancel_button).isEnabled());
    }

    @Test
    public void backingOutOfRevealPinsPasscodeStaysOnTheScreen() {
        Activity step1 = fromMenu(Host.signInAlice(), R.id.action_reveal_pin);
        Host.tap(step1.findViewById(R.id.continue_button));
        // Cancelling the passcode dialog must neither exit the app nor finish the screen, and
        // continue must open the passcode dialog again.
        assertFalse(Host.exitCaught(() -> {
            dialog(step1, "passcode").getDialog().cancel();
            Host.settle();
        }));
        assertFalse(step1.isFinishing());
        Host.tap(step1.findViewById(R.id.continue_button));
        assertTrue(dialog(step1, "passcode").getDialog().isShowing());
    }

    // ------------------------------------------------------------------ helpers

    private static HomeActivity transferTab() {
        // Tab index 2 is the transfer tab, and settling lets it load before any typing.
        HomeActivity home = (HomeActivity) Host.signInAlice();
        home.getActionBar().getTabAt(2).select();
        Host.settle();
        return home;
    }

    private static Activity fromMenu(Activity home, int itemId) {
        shadowOf(home).clickMenuItem(itemId);
        // Host.follow takes the activity that the menu click started.
        return Host.follow();
    }

    private static Activity revealPinStep2(Activity home) {
        Activity step1 = fromMenu(home, R.id.action_reveal_pin);
        Host.tap(step1.findViewById(R.id.continue_button));
        // Step 2 starts asynchronously after the passcode, hence the wait.
        Host.enterPasscode(step1, "2580");
        await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Activity step2 = Host.follow();
        assertEquals(CardManagementRevealPinStep2Activity.class, step2.getClass());
        return step2;
    }

    private static void submitCvc(Activity step2, String cvc) {
        Host.type(step2.findViewById(R.id.cvc_edit_field), cvc);
        // The button is matched by its label within content_layout.
        Host.tap(findButton(step2.findViewById(R.id.content_layout), step2.getString(R.string.show_pin_button)));
        // Waits up to 3 seconds for the typed CVC to leave the screen or for a message dialog to
        // appear. The settle result is ignored, so a timeout just returns and the caller's own
        // checks decide.
        Host.settle(() -> !Host.texts(step2).contains(cvc) || dialog(step2, "message_dialog") != null, 3000);
    }

    private static View findButton(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively and by containment, so labels and other
        // views can match too, and the first Button among them wins.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button) {
                return v;
            }
        }
        // Reached when no Button matches, failing the test with the label.
        throw new AssertionError("no button " + text);
    }

    private static void typePasscodes(Activity change, String current, String next, String confirm) {
        Host.type(change.findViewById(R.id.old_passcode), current);
        Host.type(change.findViewById(R.id.new_passcode), next);
        Host.type(change.findViewById(R.id.confirm_new_passcode), confirm);
        Host.tap(change.findViewById(R.id.continue_button));
    }

    private static DialogFragment dialog(Activity activity, String tag) {
        // Null when no fragment has the tag, which several assertions rely on.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Waits for the message dialog and gives its texts: title, message, button. */
    private static List<String> message(Activity activity) {
        await(() -> dialog(activity, "message_dialog") != null);
        // Index 1 of the list is the message, as the assertions read it.
        return Host.texts(dialog(activity, "message_dialog").getDialog().getWindow().getDecorView());
    }

    private static void await(BooleanSupplier condition) {
        // The limit is 10 seconds unless a caller gives its own, as the reveal test does with 15.
        await(condition, 10000);
    }

    private static void await(BooleanSupplier condition, long millis) {
        assertTrue("waited in vain", Host.settle(condition, millis));
    }
}
