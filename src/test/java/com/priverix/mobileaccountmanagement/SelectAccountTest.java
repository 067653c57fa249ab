package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.priverix.mobileaccountmanagement.activities.HomeActivity;
import com.priverix.mobileaccountmanagement.activities.SelectAccountActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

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
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof Button && ((Button) list.getChildAt(i)).getText().toString().startsWith("Dollar Card")) {
                dollarCard = (Button) list.getChildAt(i);
            }
        }
        // name, active card, and the MAIN balance: the server's estimate of all pockets in USD
        assertEquals("Dollar Card\n5355********2022\n$945.92", dollarCard.getText().toString());
        assertTrue(Host.texts(select).get(0).startsWith("Travel Money Card\n5355********2014\n£"));

        Host.tap(dollarCard);
        List<Bank.Certificate> certificates = IssuerServer.bank().certificates();
        assertEquals("A20002", certificates.get(certificates.size() - 1).accountNo);
        assertEquals(HomeActivity.class, Host.follow().getClass());
    }
}
