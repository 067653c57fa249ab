/*
 * Drives MAMClient end to end against the test servers. Every callback writes into one shared
 * slot: success handlers write a marker or the returned object, and the error handler writes the
 * AppClientError. await waits for the slot to fill, then takes and clears it, so each SDK call
 * must be awaited before the next is made. Before each test the client is torn down, initialised
 * again and signed in as alice, whose right passcode the tests take to be 2580.
 */
package com.priverix.macman.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.impl.model.TransactionCollectionImpl;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.Balance;
import com.priverix.macman.sdk.model.BalanceCollection;
import com.priverix.macman.sdk.model.Credentials;
import com.priverix.macman.sdk.model.TransactionCollection;
import com.priverix.macman.sdk.model.TransactionParameters;
import com.priverix.mobileaccountmanagement.AppTestRunner;
import com.priverix.mobileaccountmanagement.Host;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.DateUtilities;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.Bank;
import server.IssuerServer;

/** The SDK as the app calls it, against the issuer's server replacement. */
@RunWith(AppTestRunner.class)
public class MAMClientTest {

    private final Application app = Host.app();
    /**
     * getAndSet(null) in await empties it after each read, so a stale answer never satisfies the
     * next wait.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();

    /**
     * Errors share the slot with successes, so a test tells them apart by the type it casts the
     * awaited value to.
     */
    private final AppClientErrorHandler onError = new AppClientErrorHandler() {
        @Override
        public void onAppClientError(AppClientError error) {
            result.set(error);
        }
    };

    @Before
    public void initClientAndSignIn() {
        Host.startServers();
        // terminate comes first, so the singleton keeps nothing from an earlier test.
        MAMClient.instance().terminate();
        MAMClient.instance().initClient(app, app.getString(R.string.server_url), app.getString(R.string.useragent_app_name),
                app.getString(R.string.customer_code), app.getString(R.string.sponsor_code), null,
                () -> result.set("init"), onError, R.raw.keystore);
        assertEquals("init", await());

        // The template is known only after init, and fill answers just the positions it asks for.
        String template = MAMClient.instance().getMemorableDateTemplate();
        MAMClient.instance().signInWithCredentials(app, new Credentials("alice", "Password1", fill(template, "25121990"), "2580"),
                () -> result.set("signed in"), onError);
        assertEquals("signed in", await());
    }

    @Test
    public void signInSetPasscodeAndReadBalances() {
        MAMClient.instance().setPasscode(app, "2580", () -> result.set("passcode"), onError);
        assertEquals("passcode", await());

        MAMClient.instance().getBalances(app, balances -> result.set(balances), onError);
        BalanceCollection balances = (BalanceCollection) await();
        assertEquals("A10001", balances.getAccountNumber());
        Balance eur = null;
        // The loop keeps the balance coded MAIN_EUR, or the last one if several match.
        for (Balance balance : balances.getBalances()) {
            if ("MAIN_EUR".equals(balance.getCode())) {
                eur = balance;
            }
        }
        // The expected amount is the bank's figure turned into a string, so the SDK must pass it
        // through with no formatting.
        assertEquals(String.valueOf(IssuerServer.bank().available("A10001", "EUR")), eur.getAvailableToSpend().getAmount());
        assertEquals("EUR", eur.getAvailableToSpend().getCurrencyCode());
    }

    @Test
    public void wrongPasscodesCountAndTheThirdRevokesTheCertificate() {
        // This is the certificate issued at sign-in; the loop reads its server-side failure count
        // and revoked flag.
        Bank.Certificate issued = IssuerServer.bank().certificates().get(0);
        // Three wrong passcodes follow. Each gives an AUTHENTICATION error and raises the server
        // count to the attempt number, while the client reports 3 minus that: 2 after the first
        // and 1 after the second. The third revokes the certificate and signs the client out.
        for (int attempt = 1; attempt <= 3; attempt++) {
            MAMClient.instance().setPasscode(app, "1111", () -> result.set("passcode"), onError);
            AppClientError error = (AppClientError) await();
            assertEquals(AppClientError.TYPE.AUTHENTICATION, error.getType());
            assertEquals(attempt, IssuerServer.bank().certificate(issued.id).failures);
            if (attempt < 3) {
                assertEquals(3 - attempt, MAMClient.instance().numberOfSigninAttemptsLeft());
                assertTrue(MAMClient.instance().isSignedIn());
            }
        }
        assertTrue(IssuerServer.bank().certificate(issued.id).revoked);
        assertFalse(MAMClient.instance().isSignedIn());
    }

    @Test
    public void rightPasscodeResetsTheCount() {
        Bank.Certificate issued = IssuerServer.bank().certificates().get(0);
        MAMClient.instance().setPasscode(app, "1111", () -> result.set("passcode"), onError);
        // The error from the wrong passcode is taken and discarded.
        await();
        MAMClient.instance().setPasscode(app, "2580", () -> result.set("passcode"), onError);
        assertEquals("passcode", await());
        // One right passcode after a wrong one brings the server count back to 0 and the client
        // back to 3 attempts.
        assertEquals(0, IssuerServer.bank().certificate(issued.id).failures);
        assertEquals(3, MAMClient.instance().numberOfSigninAttemptsLeft());
    }

    @Test
    public void historyWithoutItsTransactionsValueCountsAsNone() throws Exception {
        MAMClient.instance().setPasscode(app, "2580", () -> result.set("passcode"), onError);
        assertEquals("passcode", await());
        MAMClient.instance().getTransactionHistory(app, new TransactionParameters(DateUtilities.sixMonthsEarlier(), new Date()),
                history -> result.set(history), onError);
        TransactionCollection history = (TransactionCollection) await();
        int count = history.numberOfTransactions();
        // "{}" has no transactions value, yet it still reads as an empty, non-null list, and
        // appending it must leave the count unchanged.
        TransactionCollection missing = new CustomObjectMapper().readValue("{}", TransactionCollectionImpl.class);
        assertTrue(missing.getFilteredTransactions().isEmpty());
        history.append(missing);
        assertEquals(count, history.numberOfTransactions());
    }

    @Test
    public void encryptMsisdnAnswersAnOpaqueToken() {
        MAMClient.instance().encryptMsisdn(app, "447700900123", encrypted -> result.set(encrypted), onError);
        Object encrypted = await();
        assertTrue(encrypted instanceof String);
        assertFalse(((String) encrypted).contains("447700900123"));
    }

    /** The memorable-date template with the asked-for positions filled from the date. */
    static String fill(String template, String date) {
        StringBuilder filled = new StringBuilder();
        for (int i = 0; i < template.length(); i++) {
            // A '?' copies the date character at the same index, and anything else becomes '*'.
            // For example, template "??**????" with "25121990" gives "25**1990". The date needs a
            // character at every '?' index.
            filled.append(template.charAt(i) == '?' ? date.charAt(i) : '*');
        }
        return filled.toString();
    }

    private Object await() {
        // Polls through Host.settle for up to 10 seconds before failing with the message.
        assertTrue("no answer from the SDK", Host.settle(() -> result.get() != null, 10000));
        Object value = result.getAndSet(null);
        assertNotNull(value);
        return value;
    }
}
