/*
 * Robolectric tests of the landing screen. Before each test the servers are reset and a landing
 * screen is launched through Host. The tests tap options and check the intents Robolectric
 * recorded, sign in and relaunch the screen to see registration hidden, or touch the banner and
 * confirm the dialog to check the browser intent.
 */
package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.priverix.mobileaccountmanagement.activities.ATMFinderActivity;
import com.priverix.mobileaccountmanagement.activities.FXCalculatorActivity;
import com.priverix.mobileaccountmanagement.activities.LandingScreenActivity;
import com.priverix.mobileaccountmanagement.activities.LandingScreenWebActivity;
import com.priverix.mobileaccountmanagement.activities.OrderCurrencyWebActivity;
import com.priverix.mobileaccountmanagement.activities.RegisterStep1Activity;
import com.priverix.mobileaccountmanagement.activities.ShopFinderWebActivity;
import com.priverix.mobileaccountmanagement.application.AccountManager;
import com.priverix.mobileaccountmanagement.data.ApplicationProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class LandingScreenTest {

    private Activity landing;

    @Before
    public void openLandingScreen() {
        Host.startServers();
        landing = Host.launch(LandingScreenActivity.class);
    }

    /**
     * Returns null when the tap started nothing, and the caller's assertion then fails on it.
     */
    private Intent tapAndGetIntent(int id) {
        Host.tap(landing.findViewById(id));
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void eachOptionOpensItsScreenWithTheUrlAndTitleTheCodePasses() {
        // Expected URLs come from the app's own properties, so the test checks how they are passed
        // along, not their values.
        ApplicationProperties properties = ((AccountManager) Host.app()).getApplicationProperties();
        // Each tap consumes its own intent, so the next call reads the intent from the next tap.
        assertEquals(FXCalculatorActivity.class.getName(), tapAndGetIntent(R.id.fx_calc_option_layout).getComponent().getClassName());
        assertEquals(ATMFinderActivity.class.getName(), tapAndGetIntent(R.id.atm_finder_option_layout).getComponent().getClassName());
        Intent order = tapAndGetIntent(R.id.order_currency_option_layout);
        assertEquals(OrderCurrencyWebActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(properties.order_currency_url, order.getStringExtra(LandingScreenWebActivity.URL));
        // Titles travel as string resource ids; the default 0 can never equal a real id.
        assertEquals(R.string.order_currency, order.getIntExtra(LandingScreenWebActivity.TITLE, 0));
        Intent shop = tapAndGetIntent(R.id.shop_finder_option_layout);
        assertEquals(ShopFinderWebActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(properties.shop_finder_url, shop.getStringExtra(LandingScreenWebActivity.URL));
        assertEquals(R.string.find_a_shop, shop.getIntExtra(LandingScreenWebActivity.TITLE, 0));
        assertEquals(RegisterStep1Activity.class.getName(), tapAndGetIntent(R.id.register_new_account_layout).getComponent().getClassName());
    }

    @Test
    public void registrationIsNoLongerOfferedOnceSignedIn() {
        assertEquals(View.VISIBLE, landing.findViewById(R.id.register_new_account_layout).getVisibility());
        // signInAlice launches its own landing screen; the relaunch afterwards builds a new
        // activity that sees the signed-in state.
        Host.signInAlice();
        Activity again = Host.launch(LandingScreenActivity.class);
        assertEquals(View.GONE, again.findViewById(R.id.register_new_account_layout).getVisibility());
    }

    @Test
    public void theBannerIsFetchedAndATapAsksThenOpensTheLink() {
        WebView banner = landing.findViewById(R.id.bannerView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's image is loaded as an inline data URL holding base64 PNG, not as a page
        // address.
        assertTrue(shadowOf(banner).getLastLoadedUrl().startsWith("data:image/png;base64,"));

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap sent through
        // dispatchTouchEvent.
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Lets the dialog the touch caused show before it is looked up.
        Host.settle();
        // dialog() gives null when no message dialog is showing, so the chained findViewById fails
        // the test.
        Host.tap(Host.dialog(landing, "message_dialog").findViewById(R.id.yes_button));
        Intent browser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The expected link comes from the app's string resource.
        assertEquals(landing.getString(R.string.bannerLinkUrl), browser.getDataString());
    }
}
