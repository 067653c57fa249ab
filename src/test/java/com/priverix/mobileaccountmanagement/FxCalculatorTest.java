/*
 * Opens the currency calculator from the landing screen and checks conversions against the
 * FX-rates server, counting its downloads and the rates file cached in the app's files directory.
 * openCalculator sets the calculator field that selected, converted and pick read, so every test
 * calls it first, and a second call opens a fresh calculator. The tests cover converting and
 * swapping, the cached copy used offline, a failed or stale download, and a refresh interrupted by
 * a pause.
 */
package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.activities.LandingScreenActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.FxRatesServer;

/** The currency calculator, from the landing screen, against the FX-rates feed replacement. */
@RunWith(AppTestRunner.class)
public class FxCalculatorTest {
    /**
     * Set by openCalculator to the latest calculator screen.
     */
    private Activity calculator;

    @Before
    public void servers() {
        Host.startServers();
    }

    private void openCalculator() {
        Activity landing = Host.launch(LandingScreenActivity.class);
        Host.tap(landing.findViewById(R.id.fx_calc_option_layout));
        calculator = Host.follow();
    }

    private String selected(int spinner) {
        return ((Spinner) calculator.findViewById(spinner)).getSelectedItem().toString();
    }

    private String converted() {
        // Reads the input field inside the target amount widget, where the result is written.
        return ((TextView) calculator.findViewById(R.id.amount_to).findViewById(R.id.inputField)).getText().toString();
    }

    /** Touches the spinner and picks the currency from its list, as a user does. */
    private void pick(int spinnerId, String currency) {
        Spinner spinner = calculator.findViewById(spinnerId);
        // A touch-down is sent before the selection so the spinner sees a user touch; every item
        // equal to the currency is selected, so the last match wins.
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(currency)) {
                spinner.setSelection(i);
            }
        }
        Host.settle();
    }

    @Test
    public void convertsSwapsChangesThePairAndRefreshes() {
        openCalculator();
        assertEquals(1, FxRatesServer.downloads());
        assertTrue(new File(calculator.getFilesDir(), "fxRates.json").exists());
        assertTrue(((TextView) calculator.findViewById(R.id.last_fx_refresh_date_text_view)).getText().toString()
                .startsWith("Rates last updated: "));
        assertEquals("United Kingdom Pound", selected(R.id.currency_code_from));
        assertEquals("EURO", selected(R.id.currency_code_to));

        Host.type(calculator.findViewById(R.id.amount_from), "100");
        assertEquals("114.94", converted());
        Host.tap(calculator.findViewById(R.id.button_continue));
        assertEquals("EURO", selected(R.id.currency_code_from));
        assertEquals("87.00", converted());
        pick(R.id.currency_code_to, "US Dollar");
        assertEquals("110.58", converted());

        FxRatesServer.setRate("USD", "1.3000");
        shadowOf(calculator).clickMenuItem(R.id.action_refresh);
        Host.settle();
        assertEquals(2, FxRatesServer.downloads());
        assertEquals("US Dollar", selected(R.id.currency_code_to));
        assertEquals("113.10", converted());
    }

    @Test
    public void offlineWithTheCachedRatesItStillConverts() {
        openCalculator();
        // With no active network the second open reads the cached file instead of downloading, so
        // the count stays 1.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openCalculator();
        EditText from = (EditText) calculator.findViewById(R.id.amount_from).findViewById(R.id.inputField);
        Host.type(calculator.findViewById(R.id.amount_from), "2055");
        from.getText().insert(1, ".");                                        // a point typed before three digits
        assertEquals("2055", from.getText().toString());
        Host.type(calculator.findViewById(R.id.amount_from), "20.555");       // pasted with three decimals
        assertEquals("", from.getText().toString());
        Host.type(calculator.findViewById(R.id.amount_from), "20");

        // 20 × 1.1494 = 22.988, shown rounded as 22.99.
        assertEquals("22.99", converted());
        assertEquals(1, FxRatesServer.downloads());
    }

    @Test
    public void aFailedDownloadLeavesTheScreenUsableWithAMessage() throws IOException {
        openCalculator();
        // The feed is down only for this refresh and is started again in finally.
        FxRatesServer.running().stop();
        try {
            shadowOf(calculator).clickMenuItem(R.id.action_refresh);
            Host.settle();
        } finally {
            FxRatesServer.start();
        }

        Fragment message = calculator.getFragmentManager().findFragmentByTag("message_dialog");
        assertNotNull(message);
        assertTrue(Host.texts(message.getView()).contains(calculator.getString(R.string.failed_to_get_data)));
        // The refresh action is still offered, and the earlier rates still convert 100 to 114.94.
        assertTrue(Host.texts(calculator).contains(calculator.getString(R.string.action_refresh)));
        Host.type(calculator.findViewById(R.id.amount_from), "100");
        assertEquals("114.94", converted());
    }

    @Test
    public void aRefreshAfterAStaleCopyFailedToUpdateFillsTheLists() throws Exception {
        openCalculator();
        File cache = new File(calculator.getFilesDir(), "fxRates.json");
        JSONObject rates = new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
        Files.write(cache.toPath(), rates.put("timeStamp", 0).toString().getBytes(StandardCharsets.UTF_8));   // a stale copy
        // With the feed down the open cannot replace the stale copy; the refresh that follows,
        // with the feed back, must fill both currency lists, as the from-list's selection shows.
        FxRatesServer.running().stop();
        try {
            openCalculator();
        } finally {
            FxRatesServer.start();
        }
        shadowOf(calculator).clickMenuItem(R.id.action_refresh);
        Host.settle();

        assertEquals("United Kingdom Pound", selected(R.id.currency_code_from));
        Host.type(calculator.findViewById(R.id.amount_from), "100");
        assertEquals("114.94", converted());
    }

    @Test
    public void aRefreshCutShortByAPauseLeavesTheScreenUsable() {
        openCalculator();
        synchronized (FxRatesServer.class) {                       // the feed answers once the screen is back
            shadowOf(calculator).clickMenuItem(R.id.action_refresh);
            // The pause and resume happen while the lock is held, before the feed can answer;
            // afterwards the refresh action is back and conversions still work.
            Host.launched.pause().resume();
        }
        Host.settle();

        assertTrue(Host.texts(calculator).contains(calculator.getString(R.string.action_refresh)));
        Host.type(calculator.findViewById(R.id.amount_from), "100");
        assertEquals("114.94", converted());
    }
}
