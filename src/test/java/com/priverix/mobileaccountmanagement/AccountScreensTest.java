/*
 * Drives HomeActivity under Robolectric after Host signs in the seeded user, and checks balances,
 * transactions, filters and the virtual card against what IssuerServer.bank() holds. Each test
 * starts the server replacements in @Before, then signs in, picks a tab and calls Host.settle() so
 * queued main-thread work and background loads finish before anything is asserted. Some tests
 * change the issuer's state from outside the app through issuer(), then refresh so the screen
 * picks the change up. The passcode tests rely on the first certificate's failure counter, which a
 * wrong passcode raises and a right one resets to zero.
 */
package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.priverix.macman.sdk.impl.model.MoneyImpl;
import com.priverix.mobileaccountmanagement.Utilities.DateUtilities;
import com.priverix.mobileaccountmanagement.Utilities.MoneyUtilities;
import com.priverix.mobileaccountmanagement.activities.HomeActivity;
import com.priverix.mobileaccountmanagement.application.AccountManager;
import com.priverix.mobileaccountmanagement.data.ApplicationProperties;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.IssuerServer;

/** Balances, transaction history and the virtual card: HomeActivity's tabs after sign-in. */
@RunWith(AppTestRunner.class)
public class AccountScreensTest {

    /**
     * ActionBar tab indexes with multi-currency on; with it off there are only four tabs and the
     * virtual card sits at index 3 instead.
     */
    private static final int TRANSACTIONS_TAB = 3, VIRTUAL_CARD_TAB = 4;

    /**
     * Runs before every test so the replacement servers answer the app's calls from the first
     * screen on.
     */
    @Before
    public void servers() {
        Host.startServers();
    }

    @Test
    public void balancesShowEachPocketRefreshAndLeadToThePocketsTransactions() throws IOException {
        HomeActivity home = (HomeActivity) Host.signInAlice();
        List<String> texts = Host.texts(home);
        // The GBP total and its label come first, then each pocket in its own currency; the
        // hide-balance test shows the total line is the only part that property removes.
        for (String shown : new String[] {"Welcome Alice", "£1,629.02", "Estimated balance in GBP", "£1,250.00", "€300.00", "$150.00"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        // MoneyImpl takes minor units, so 150 becomes 1.50; with no symbol known for the code, the
        // formatted text starts with the code itself.
        String unknown = MoneyUtilities.floatFormattedWithCurrencySymbol(new MoneyImpl(150, "XYZ"), home);   // a code the device lacks
        assertTrue(unknown, unknown.startsWith("XYZ") && unknown.endsWith("1.50"));

        // Tops up the euro pocket the way another channel would, with 1000 minor units: 300.00
        // becomes 310.00, or 31000 in the bank, and the app only shows it after the refresh below.
        issuer("POST", "topup", "2580", "{\"amount\":{\"amount\":\"1000\",\"currencyCode\":\"EUR\"},\"nickname\":\"My Visa\"}");
        // The refresh menu item fetches balances again, and Host.settle() lets that fetch finish
        // before the texts are read.
        shadowOf(home).clickMenuItem(R.id.action_refresh);
        Host.settle();
        assertTrue(Host.texts(home).contains("€310.00"));
        assertEquals(31000, IssuerServer.bank().available("A10001", "EUR"));

        ListView pockets = home.findViewById(R.id.balancesList);
        // The row text must match in full, including its leading space, because row() compares
        // whole TextView texts.
        View euro = row(pockets, " Euro (EUR)");
        // Tapping a pocket moves both the pager and the action bar to the transactions tab and
        // presets the currency filter to that pocket.
        pockets.performItemClick(euro, pockets.indexOfChild(euro), 0);
        Host.settle();
        assertEquals(TRANSACTIONS_TAB, home.mViewPager.getCurrentItem());
        assertEquals(TRANSACTIONS_TAB, home.getActionBar().getSelectedNavigationIndex());
        ExpandableListView list = home.findViewById(R.id.transaction_list_view);
        assertEquals("EUR", ((Spinner) ((View) list.getParent()).findViewById(R.id.filterList)).getSelectedItem());
        List<String> rows = Host.texts(list);
        // Index 0 holds the first row's date text, so index 1 is the newest euro entry, which is
        // the top-up just made.
        assertEquals("Top-up", rows.get(1));
        assertTrue(rows.contains("€10.00") && rows.contains("ATM Banco Santander") && !rows.contains("GBP") && !rows.contains("USD"));
    }

    @Test
    public void singleCurrencyShowsTheBalanceAndTheTabsThePropertiesTurnOn() {
        // Set before sign-in so the home screen is built in single-currency mode, which puts the
        // transactions on the home tab itself.
        properties().multi_currency_enabled = false;
        HomeActivity home = (HomeActivity) Host.signInAlice();
        List<String> texts = Host.texts(home);
        assertTrue(texts.containsAll(List.of("£1,629.02", "Tesco Stores", "-£12.50", "Cafe de Paris")));
        ActionBar bar = home.getActionBar();
        // Single currency drops one tab, so the virtual card moves from index 4 to index 3.
        assertEquals(4, bar.getTabCount());
        assertEquals("Virtual card", bar.getTabAt(3).getText());
        bar.getTabAt(1).select();
        Host.settle();
        assertEquals(1, home.mViewPager.getCurrentItem());
        assertTrue(Host.texts(home).contains("Secure Card"));
    }

    @Test
    public void transactionsFilterByMonthAndCurrencyExpandAndExplainTheirColours() {
        HomeActivity home = (HomeActivity) Host.signInAlice();
        home.getActionBar().getTabAt(TRANSACTIONS_TAB).select();
        Host.settle();
        ExpandableListView list = home.findViewById(R.id.transaction_list_view);
        View screen = (View) list.getParent();
        List<String> rows = Host.texts(list);
        // Index 0 is the first row's date; the newest transaction is a pending GBP purchase.
        assertEquals(List.of("Tesco Stores", "Pending", "-£12.50", "GBP"), rows.subList(1, 5));
        assertTrue(rows.containsAll(List.of("Top-up", "$150.00", "USD", "ATM Banco Santander", "-€100.00")));

        // The month of the newest transaction, then the euro pocket, which has nothing that month.
        Date newest = new Date(IssuerServer.bank().transactions("A10001").get(0).date);
        Spinner months = screen.findViewById(R.id.filterDateList);
        String month = new SimpleDateFormat("MMMM", Locale.getDefault()).format(newest);
        // Position 0 is the six-month range. Only the first entry named after the newest month
        // gets selected, because once the selection moves off 0 the check skips any later match.
        for (int i = 1; i < months.getCount(); i++) {
            if (months.getItemAtPosition(i).equals(month) && months.getSelectedItemPosition() == 0) {
                months.setSelection(i);
            }
        }
        Host.settle();
        // Group headers end with the date as a space, a short month name and a two-digit year, so
        // each visible row must end with this text.
        String monthShown = new SimpleDateFormat(" MMM yy", Locale.getDefault()).format(newest);
        rows = Host.texts(list);
        assertTrue(rows.contains("Tesco Stores") && !rows.contains("Cafe de Paris"));
        for (int i = 0; i < list.getChildCount(); i++) {
            assertTrue(Host.texts(list.getChildAt(i)).get(0).endsWith(monthShown));
        }
        Spinner currencies = screen.findViewById(R.id.filterList);
        // The currency options are All followed by the three pocket codes; the euro pocket has
        // nothing in the newest month, so the list empties.
        currencies.setSelection(List.of("All", "EUR", "GBP", "USD").indexOf("EUR"));
        Host.settle();
        assertEquals(0, list.getChildCount());

        // Six months of US dollars: the top-up, whose details and fees show when it is expanded.
        months.setSelection(0);
        // Index 3 is USD in that order, and going back to position 0 of the months widens the
        // range again.
        currencies.setSelection(3);
        Host.settle();
        assertEquals(List.of("Top-up", "$150.00", "USD"), Host.texts(list).subList(1, 4));
        // Clicking the group expands it, so the child view after it holds the details.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.settle();
        List<String> details = Host.texts(list.getChildAt(1));
        // Exchange and fees share one text, joined by a comma, and index 2 shows the raw type
        // code.
        assertEquals("Exchange: £118.02 @ 1.2710,Fees: £2.95", details.get(0));
        assertEquals("Type: TOP", details.get(2));

        // The coloured strip opens a dialog tagged colourCode that lists the transaction kinds the
        // colours stand for.
        Host.tap(list.getChildAt(0).findViewById(R.id.total_coloured_strip_view));
        DialogFragment legend = (DialogFragment) home.getFragmentManager().findFragmentByTag("colourCode");
        assertTrue(legend.getDialog().isShowing());
        assertTrue(Host.texts(legend.getDialog().getWindow().getDecorView()).containsAll(List.of("Purchase", "Transfer", "Other")));
    }

    @Test
    public void virtualCardAsksThePasscodeAndShowsBothSides() {
        HomeActivity home = (HomeActivity) Host.signInAlice();
        home.getActionBar().getTabAt(VIRTUAL_CARD_TAB).select();
        Host.settle();
        View dialog = passcodeDialog(home);
        // A wrong passcode is refused with two attempts left, and the issuer records one failure
        // on the certificate.
        Host.type(dialog.findViewById(R.id.passcode), "1111");
        Host.tap(dialog.findViewById(R.id.continue_button));
        assertTrue(Host.texts(dialog).contains("Incorrect passcode. You have 2 attempts left."));
        assertEquals(1, IssuerServer.bank().certificates().get(0).failures);

        Host.type(dialog.findViewById(R.id.passcode), "2580");
        Host.tap(dialog.findViewById(R.id.continue_button));
        // The right passcode dismisses the dialog, clears HomeActivity's reference to it and
        // brings the failure count back to zero.
        assertNull(home.passcodeDialog);
        assertEquals(0, IssuerServer.bank().certificates().get(0).failures);
        assertEquals(VIRTUAL_CARD_TAB, home.mViewPager.getCurrentItem());
        ViewGroup card = home.findViewById(R.id.container);
        // The container holds one ImageView at a time; its top-left pixel tells which side is
        // showing, and each tap swaps to the other.
        assertEquals(0xFF1F4E9C, side(card).getPixel(0, 0));
        Host.tap(card);
        assertEquals(0xFFE0E0E0, side(card).getPixel(0, 0));
        Host.tap(card);
        assertEquals(0xFF1F4E9C, side(card).getPixel(0, 0));

        Host.tap(card);                                     // left on its back: the flip is no longer Back's to undo
        home.getActionBar().getTabAt(0).select();
        Host.settle();
        // After leaving the tab with the card on its back, the fragment back stack holds no entry
        // for the flip.
        assertEquals(0, home.getFragmentManager().getBackStackEntryCount());
    }

    /** The user closes the passcode dialog, or the screen goes, while the card's images load: nothing breaks. */
    @Test
    public void cardImagesArrivingAfterTheDialogOrTheScreenHasClosedAreDropped() {
        HomeActivity home = (HomeActivity) Host.signInAlice();
        // First case: the user backs out of the passcode dialog while the image is held; the pager
        // returns to the first tab and the dialog reference is cleared.
        whileTheCardLoads(home, () -> Host.dialogFragment(home, "passcode").getDialog().onBackPressed());
        assertEquals(0, home.mViewPager.getCurrentItem());
        assertNull(home.passcodeDialog);
        whileTheCardLoads(home, () -> {                     // the user leaves the app and the system reclaims the screen
            Host.inFront(false);
            Host.launched.pause().stop().destroy();
        });
        assertTrue(home.isDestroyed());
    }

    /** The screen goes (e.g. the phone turns) while the card's passcode is asked for. */
    @Test
    public void theScreenGoingWhileTheCardsPasscodeIsAskedForBreaksNothing() {
        // Destroying the activity while the passcode dialog is showing must not throw; settle then
        // runs whatever the teardown queued.
        HomeActivity home = (HomeActivity) Host.signInAlice();
        home.getActionBar().getTabAt(VIRTUAL_CARD_TAB).select();
        Host.settle();
        passcodeDialog(home);
        Host.launched.pause().stop().destroy();
        Host.settle();
        assertTrue(home.isDestroyed());
    }

    @Test
    public void hideBalanceHidesTheTotalButNotThePockets() {
        // Set before sign-in, so the home screen is built without the total.
        properties().hide_balance = true;
        List<String> texts = Host.texts(Host.signInAlice());
        assertFalse(texts.contains("£1,629.02") || texts.contains("Estimated balance in GBP"));
        assertTrue(texts.containsAll(List.of("Welcome Alice", "€300.00")));
    }

    /** The issuer refuses the card images (the passcode changed meanwhile): the dialog says so and counts it. */
    @Test
    public void aRefusedCardImageCountsAsAWrongPasscode() throws IOException {
        HomeActivity home = (HomeActivity) Host.signInAlice();
        // The right passcode is sent and its check completes, but the passcode changes before the
        // images are asked for, so the issuer refuses them.
        View dialog = sendCardPasscode(home);
        issuer("POST", "changedCertificate", "2580", "{\"newPasscode\":\"1357\"}");
        Host.settle();
        assertTrue(Host.texts(dialog).contains("Incorrect passcode. You have 2 attempts left."));
        assertEquals(1, IssuerServer.bank().certificates().get(0).failures);
    }

    /**
     * Both bounds are checked for the current month, whose last day getActualMaximum gives,
     * anything from 28 to 31.
     */
    @Test
    public void aMonthRunsFromMidnightOnItsFirstDayToTheLastSecondOfItsLastDay() {
        Calendar now = Calendar.getInstance(), start = Calendar.getInstance(), end = Calendar.getInstance();
        start.setTime(DateUtilities.getStartDate(now.get(Calendar.MONTH)));
        end.setTime(DateUtilities.getEndDate(now.get(Calendar.MONTH)));
        assertEquals(List.of(1, 0, 0, 0), List.of(start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.HOUR_OF_DAY),
                start.get(Calendar.MINUTE), start.get(Calendar.SECOND)));
        assertEquals(List.of(now.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59), List.of(end.get(Calendar.DAY_OF_MONTH),
                end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), end.get(Calendar.SECOND)));
    }

    private static ApplicationProperties properties() {
        // Reached through the application object so tests can set fields before signing in.
        return ((AccountManager) Host.app()).getApplicationProperties();
    }

    private static View passcodeDialog(HomeActivity home) {
        // Fails unless the dialog tagged passcode is showing; returns its decor view so fields can
        // be found inside it.
        DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag("passcode");
        assertTrue(dialog.getDialog().isShowing());
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** Opens the card tab and sends the passcode, waiting until its check has run; returns the dialog. */
    private static View sendCardPasscode(HomeActivity home) {
        home.getActionBar().getTabAt(VIRTUAL_CARD_TAB).select();
        Host.settle();
        View dialog = passcodeDialog(home);
        Host.type(dialog.findViewById(R.id.passcode), "2580");
        // The passcode check runs as an AsyncTask on this shared pool; taking the completed count
        // before the click lets the loop wait for exactly that task.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        dialog.findViewById(R.id.continue_button).performClick();
        // Busy-waits for at most five seconds without idling the main looper, so the check's
        // result has not yet been delivered to the UI when this returns.
        for (long end = System.currentTimeMillis() + 5000; pool.getCompletedTaskCount() == done && System.currentTimeMillis() < end; ) {
            Thread.yield();
        }
        return dialog;
    }

    /** Enters the passcode for the card, then runs the step while the issuer holds the card's image back. */
    private static void whileTheCardLoads(HomeActivity home, Runnable step) {
        sendCardPasscode(home);
        // Holding the bank's monitor stops the issuer from answering the image request, so the
        // step runs while the load is in flight; the image arrives only after the lock is released
        // and Host.settle() runs.
        synchronized (IssuerServer.bank()) {
            // Runs the posted result of the passcode check, which accepts the passcode and starts
            // the front image request.
            shadowOf(Looper.getMainLooper()).idle();        // the passcode is accepted and the front image asked for
            step.run();
            // Runs whatever the step queued while the image is still held back.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Host.settle();
    }

    private static Bitmap side(ViewGroup card) {
        // Exactly one side is attached at a time; its bitmap is returned so a pixel can be read.
        assertEquals(1, card.getChildCount());
        return ((BitmapDrawable) ((ImageView) card.getChildAt(0)).getDrawable()).getBitmap();
    }

    private static View row(ListView list, String text) {
        // Matches whole texts only, not substrings; if no row matches, the test fails and lists
        // every text in the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + Host.texts(list));
    }

    /** A call to the issuer with the signed-in certificate, as another channel would make it. */
    private static void issuer(String method, String endpoint, String passcode, String body) throws IOException {
        // Posts straight to the issuer replacement, bypassing the app, with the first
        // certificate's id and the given passcode as headers.
        HttpURLConnection call = (HttpURLConnection) new URL("http://localhost:18089/cust01/spon01/" + endpoint).openConnection();
        call.setRequestMethod(method);
        call.setRequestProperty("X-PPS-AS-Certificate", IssuerServer.bank().certificates().get(0).id);
        call.setRequestProperty("X-PPS-AS-Passcode", passcode);
        call.setDoOutput(true);
        // The bodies are ASCII JSON, so ISO-8859-1 encodes them byte for byte.
        call.getOutputStream().write(body.getBytes(StandardCharsets.ISO_8859_1));
        // Any other status fails the test, so a refused change cannot go unnoticed.
        assertEquals(200, call.getResponseCode());
    }
}
