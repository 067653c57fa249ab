/*
 * Checks the account picker bob reaches after sign-in: it lists his two accounts with their
 * balances, a pick switches the account on the server, work cut off by a pause starts again on
 * resume, and an empty account list shows nothing and raises no message. Each test starts the
 * servers and signs in through Host before touching the screen.
 */
package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.priverix.mobileaccountmanagement.activities.HomeActivity;
import com.priverix.mobileaccountmanagement.activities.SelectAccountActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import server.Bank;
import server.IssuerServer;

@RunWith(AppTestRunner.class)
public class SelectAccountTest {

    @Before
    public void servers() {
        Host.startServers();
    }

    @Test
    public void twoAccountsAreListedAndPickingOneSwitchesToIt() {
        Activity select = Host.signIn("bob", "Secret123", "18061994", "2580");
        assertEquals(SelectAccountActivity.class, select.getClass());
        LinearLayout list = select.findViewById(R.id.select_account_layout);
        Button dollarCard = null;
        // Scans every child so the button is found by its leading name whatever the list's order;
        // if none matches, dollarCard stays null and the next check fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof Button && ((Button) list.getChildAt(i)).getText().toString().startsWith("Dollar Card")) {
                dollarCard = (Button) list.getChildAt(i);
            }
        }
        // name, active card, and the MAIN balance: the server's estimate of all pockets in USD
        assertEquals("Dollar Card\n5355********2022\n$945.92", dollarCard.getText().toString());
        assertTrue(Host.texts(select).get(0).startsWith("Travel Money Card\n5355********2014\n£"));

        // Switching issues a new certificate; the newest, last in the list, carries the chosen
        // account number A20002.
        Host.tap(dollarCard);
        List<Bank.Certificate> certificates = IssuerServer.bank().certificates();
        assertEquals("A20002", certificates.get(certificates.size() - 1).accountNo);
        assertEquals(HomeActivity.class, Host.follow().getClass());
    }

    @Test
    public void aFetchOrSwitchCutOffByAPauseStartsAgainOnReturn() {
        Host.signIn("bob", "Secret123", "18061994", "2580");
        // The pauses below run with Host.inFront(true), the state in which SessionLockTest's
        // screen moves ask for no passcode.
        Host.inFront(true);
        ActivityController<SelectAccountActivity> controller = Robolectric.buildActivity(SelectAccountActivity.class).setup();
        // Pausing straight after setup cuts off the account fetch; once resumed and settled, both
        // accounts must be listed.
        controller.pause().resume();
        Host.settle();
        LinearLayout list = controller.get().findViewById(R.id.select_account_layout);
        assertEquals(2, list.getChildCount());

        // The tap starts a switch that the pause cuts off; the second button must be enabled again
        // once the resumed screen settles.
        list.getChildAt(1).performClick();
        controller.pause().resume();
        Host.settle();
        assertTrue(list.getChildAt(1).isEnabled());
    }

    @Test
    public void noAccountsListsNothing() {
        Host.signInAlice();
        // The bank's cardholders map is private, so reflection reaches it; clearing CH1001's
        // account numbers leaves the signed-in alice with no accounts.
        Map<String, Bank.Cardholder> cardholders = ReflectionHelpers.getField(IssuerServer.bank(), "cardholders");
        cardholders.get("CH1001").accountNos.clear();
        Activity select = Host.launch(SelectAccountActivity.class);
        assertEquals(0, ((LinearLayout) select.findViewById(R.id.select_account_layout)).getChildCount());
        // No accounts is not treated as an error: no message dialog is shown.
        assertNull(Host.dialog(select, "message_dialog"));
    }
}
