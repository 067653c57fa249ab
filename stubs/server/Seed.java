// A small working replacement of the card issuer's server, for local runs and tests.
// This file builds its seed data: three cardholders (two with web accounts, one still to register),
// their accounts, pockets, cards, stored payment cards, notification settings and recent transactions,
// plus the FX rate table and the fee rules. Dates are relative to "now".
package server;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class Seed {
    private Seed() {}

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Expiry "MMyy" this many months from now. */
    public static String expiryIn(int months) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, months);
        return new SimpleDateFormat("MMyy", Locale.ROOT).format(c.getTime());
    }

    static void populate(Bank b) {
        String[] rates = {"GBP", "1", "EUR", "1.1494", "USD", "1.2710", "AUD", "1.9350", "CAD", "1.7420", "CHF", "1.1260",
                "NZD", "2.1300", "ZAR", "23.1500", "SEK", "13.3000", "NOK", "13.5000", "DKK", "8.5700", "PLN", "4.9800", "CZK", "28.9000"};
        for (int i = 0; i < rates.length; i += 2) b.setRate(rates[i], rates[i + 1]);
        b.addFee("DEBIT", 50, 0);      // 0.50 in the base currency per top-up
        b.addFee("CREDIT", 0, 2.5);    // 2.5 % of the source amount, rounded down

        String exp = expiryIn(30), exp2 = expiryIn(14), exp3 = expiryIn(40);

        // Alice: one account with three pockets and cards in every state.
        Bank.Cardholder alice = b.addCardholder("CH1001", "Alice", "Walker", "1985-03-14", "alice.walker@example.com");
        b.addWebAccount(alice, "alice", "Password1", "25121990", "First pet?", "Rex");
        Bank.Account a1 = b.addAccount(alice, "A10001", "Travel Money Card", "GBP")
                .pocket("GBP", 125000, 126250).pocket("EUR", 30000, 30000).pocket("USD", 15000, 15000)
                .card("S1001", "5355220010001018", exp, "123", "1234", "A")
                .card("S1002", "5355220010001026", exp2, "456", "4321", "B")
                .card("S1003", "5355220010001034", exp3, "789", "9876", "I")
                .storedCard("My Visa", "VISA", "4111111111111111", exp, false)
                .storedCard("Debit Card", "VISA_DEBIT", "4000056655665556", exp2, false)
                .storedCard("Secure Card", "MASTERCARD", "5454545454545454", exp3, true)
                .notification("LOWBAL", "Low balance alert", "A", 5000L)
                .notification("TOPUP", "Top-up confirmation", "I", null);
        fee(txn(b, a1, 150, "TOP", "GBP", 50000, ""), 50, "TPFC").reasonText = "Top-up from card ending 1111";
        txn(b, a1, 120, "TRD", "GBP", -20000, "");
        fx(txn(b, a1, 120, "TRC", "EUR", 22988, ""), "GBP", 20000, "1.1494");
        txn(b, a1, 90, "RED", "EUR", -4550, "Cafe de Paris,Paris FR");
        fee(txn(b, a1, 60, "RED", "EUR", -10000, "ATM Banco Santander,Madrid ES"), 150, "WAFC");
        Bank.Txn usdTop = fx(txn(b, a1, 30, "TOP", "USD", 15000, ""), "GBP", 11802, "1.2710");
        fee(usdTop, 295, "TPFC").reasonText = "Top-up from card ending 5454";
        txn(b, a1, 1, "RED", "GBP", -1250, "Tesco Stores,London GB").cleared = "P";

        // Bob: two accounts, so sign-in leads to account selection.
        Bank.Cardholder bob = b.addCardholder("CH1002", "Bob", "Smith", "1979-08-07", "bob.smith@example.com");
        b.addWebAccount(bob, "bob", "Secret123", "18061994", "Favourite city?", "Leeds");
        Bank.Account b1 = b.addAccount(bob, "A20001", "Travel Money Card", "GBP")
                .pocket("GBP", 45000, 45000).pocket("EUR", 12000, 12000)
                .card("S2001", "5355220020002014", exp, "321", "2468", "A")
                .storedCard("Bob Visa", "VISA", "4242424242424242", exp, false)
                .notification("LOWBAL", "Low balance alert", "I", 2000L)
                .notification("TOPUP", "Top-up confirmation", "A", null);
        fee(txn(b, b1, 10, "TOP", "GBP", 20000, ""), 50, "TPFC").reasonText = "Top-up from card ending 4242";
        txn(b, b1, 5, "RED", "GBP", -1599, "Pret A Manger,London GB");
        Bank.Account b2 = b.addAccount(bob, "A20002", "Dollar Card", "USD")
                .pocket("USD", 80000, 80000).pocket("CAD", 20000, 20000)
                .card("S2002", "5355220020002022", exp, "654", "1357", "A")
                .card("S2003", "5355220020002030", exp2, "987", "8642", "B")
                .storedCard("Bob Mastercard", "MASTERCARD", "5555555555554444", exp3, false)
                .notification("LOWBAL", "Low balance alert", "A", 10000L)
                .notification("TOPUP", "Top-up confirmation", "A", null);
        fee(txn(b, b2, 45, "TOP", "USD", 50000, ""), 50, "TPFC").reasonText = "Top-up from card ending 4444";
        txn(b, b2, 20, "RED", "USD", -8999, "Best Buy,New York US");
        txn(b, b2, 3, "RED", "CAD", -2500, "Tim Hortons,Toronto CA");

        // Carol: a card but no web account yet; registers with PAN 5355220030003010 and DOB 1992-11-30.
        Bank.Cardholder carol = b.addCardholder("CH1003", "Carol", "Jones", "1992-11-30", "carol.jones@example.com");
        Bank.Account c1 = b.addAccount(carol, "A30001", "Travel Money Card", "GBP")
                .pocket("GBP", 10000, 10000).pocket("EUR", 5000, 5000)
                .card("S3001", "5355220030003010", exp, "111", "2580", "A")
                .notification("LOWBAL", "Low balance alert", "I", 1000L)
                .notification("TOPUP", "Top-up confirmation", "I", null);
        txn(b, c1, 100, "TOP", "GBP", 10000, "").reasonText = "Top-up at Post Office";
    }

    private static Bank.Txn txn(Bank b, Bank.Account a, int daysAgo, String type, String ccy, long amount, String acceptor) {
        Bank.Txn t = b.txn(a, b.nextRef("T"), type, System.currentTimeMillis() - daysAgo * DAY, ccy, amount);
        t.cardAcceptor = acceptor;
        return t;
    }

    private static Bank.Txn fee(Bank.Txn t, long fee, String glCode) {
        t.fee = fee;
        t.feeGlCode = glCode;
        return t;
    }

    private static Bank.Txn fx(Bank.Txn t, String srcCcy, long srcAmount, String rate) {
        t.srcCcy = srcCcy;
        t.srcAmount = srcAmount;
        t.fxRate = rate;
        return t;
    }
}
