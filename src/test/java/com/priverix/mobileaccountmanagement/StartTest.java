/*
 * Checks how the app starts from a launcher intent, depending on how IssuerServer is set and
 * whether the network is on. SplashActivity either finishes and leads to the landing screen, or
 * shows a "message_dialog" asking about a mandatory upgrade, or shows one reporting a server
 * error. Server state is set before launchFromLauncher(), because each test looks for the dialog
 * straight after the launch with no further step. The one test that stops the server starts it
 * again in a finally block, so later tests still find it running.
 */
package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.activities.LandingScreenActivity;
import com.priverix.mobileaccountmanagement.activities.MainActivity;
import com.priverix.mobileaccountmanagement.activities.SplashActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.IssuerServer;

/** The start: the launcher opens SplashActivity, which talks to the server replacement. */
@RunWith(AppTestRunner.class)
public class StartTest {

    /**
     * Runs before every test, so each test launches against running servers whatever the test
     * before it did.
     */
    @Before
    public void servers() {
        Host.startServers();
    }

    private Activity launchFromLauncher() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent the home screen sends. setClass makes
        // it explicit, so it goes straight to SplashActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(Host.app(), SplashActivity.class);
        return Host.launch(SplashActivity.class, launcher);
    }

    @Test
    public void noUpgradeLeadsToTheLandingScreenWithItsOptions() {
        Activity splash = launchFromLauncher();
        // With no upgrade set, the splash finishes by itself at once; no dialog stands in the way.
        assertTrue(splash.isFinishing());
        Activity landing = Host.follow();
        assertEquals(LandingScreenActivity.class, landing.getClass());
        List<String> texts = Host.texts(landing);
        // Labels are read from the string resources rather than written out, so the check follows
        // the app's own text. Each of the four must appear somewhere among the landing screen's
        // texts.
        for (int option : new int[] {R.string.currency_calc, R.string.order_currency, R.string.find_an_atm, R.string.find_a_shop}) {
            assertTrue(texts.contains(landing.getString(option)));
        }
    }

    @Test
    public void mandatoryUpgradeAsksAndYesOpensTheUpgradePage() {
        IssuerServer.setUpgrade("mandatory", "http://localhost:18089/pages/upgrade");
        Activity splash = launchFromLauncher();
        View dialog = Host.dialog(splash, "message_dialog");
        assertEquals(splash.getString(R.string.mandatory_upgrade_message), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        Host.tap(dialog.findViewById(R.id.yes_button));
        // Robolectric's shadow application queues the intents that were started, and this takes
        // the next one: here the browser VIEW intent carrying the URL given to setUpgrade.
        Intent browser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18089/pages/upgrade", browser.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mandatoryUpgradeDeclinedCloses() {
        IssuerServer.setUpgrade("mandatory", "http://localhost:18089/pages/upgrade");
        Activity splash = launchFromLauncher();
        Host.tap(Host.dialog(splash, "message_dialog").findViewById(R.id.no_button));
        assertTrue(splash.isFinishing());
        // Declining starts nothing at all, neither the browser nor the landing screen, so the
        // queue of started intents is empty.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void unreachableServerShowsTheErrorDialog() {
        // Stopping the server makes the splash's request fail. The finally block restarts it even
        // if an assertion throws, so the tests that follow aren't left without a server.
        IssuerServer.running().stop();
        try {
            Activity splash = launchFromLauncher();
            View dialog = Host.dialog(splash, "message_dialog");
            assertEquals(splash.getString(R.string.server_error), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
            Host.tap(dialog.findViewById(R.id.continue_button));
            assertTrue(splash.isFinishing());
        } finally {
            Host.startServers();
        }
    }

    @Test
    public void withoutNetworkTheLandingScreenShowsAndSigningInPromptsForNetwork() {
        // With no network the splash still reaches the landing screen. The network prompt comes
        // only later, as the "network_status" dialog on MainActivity once login is tapped.
        Host.network(false);
        launchFromLauncher();
        Activity landing = Host.follow();
        assertEquals(LandingScreenActivity.class, landing.getClass());
        Host.tap(landing.findViewById(R.id.login_button));
        Activity main = Host.follow();
        assertEquals(MainActivity.class, main.getClass());
        assertNotNull(Host.dialog(main, "network_status"));
    }
}
