/*
 * Checks every way a web page is opened: the landing-screen options, the register screen's "no"
 * button, and, once signed in, the home screen's menu items. For each one, assertPage takes the
 * activity that opened and checks its class, the URL its WebView last loaded and its title; tap()
 * and menu() only differ in how the page is reached. A second test reports a load error through
 * the page's WebViewClient by hand and expects a "message_dialog" saying so, whose continue button
 * finishes the page.
 */
package com.priverix.mobileaccountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priverix.mobileaccountmanagement.activities.HelpActivity;
import com.priverix.mobileaccountmanagement.activities.LandingScreenActivity;
import com.priverix.mobileaccountmanagement.activities.OrderCurrencyWebActivity;
import com.priverix.mobileaccountmanagement.activities.PrivacyPolicyActivity;
import com.priverix.mobileaccountmanagement.activities.RegisterStep1NoCardWebActivity;
import com.priverix.mobileaccountmanagement.activities.ShopFinderWebActivity;
import com.priverix.mobileaccountmanagement.activities.TermsAndConditionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The web pages: each opens its activity with its URL from properties.json and its title. */
@RunWith(AppTestRunner.class)
public class WebPagesTest {
    private static final String PAGES = "http://localhost:18089/pages/";

    @Before
    public void servers() {
        Host.startServers();
    }

    private static WebView webView(Activity page) {
        // Every page activity is expected to hold its WebView under the same id, full_tab_webview.
        return page.findViewById(R.id.full_tab_webview);
    }

    private static void assertPage(Class<?> type, String url, int title) {
        Activity page = Host.follow();
        assertEquals(type, page.getClass());
        // The shadow WebView records the last URL given to loadUrl, so this checks which URL was
        // asked for, not what the server sent back.
        assertEquals(PAGES + url, shadowOf(webView(page)).getLastLoadedUrl());
        // This is the activity's title, compared as a string with the expected resource, not the
        // title of the HTML page.
        assertEquals(page.getString(title), page.getTitle().toString());
    }

    private static void menu(Activity screen, int item, Class<?> type, String url, int title) {
        // Robolectric selects the options-menu item as if the user had chosen it.
        shadowOf(screen).clickMenuItem(item);
        assertPage(type, url, title);
    }

    private static void tap(Activity screen, int option, Class<?> type, String url, int title) {
        Host.tap(screen.findViewById(option));
        assertPage(type, url, title);
    }

    @Test
    public void eachPageOpensItsUrlWithItsTitle() {
        // Launched directly, skipping the splash. The same landing activity is used for each tap
        // in turn, so it must stay usable after each page opens.
        Activity landing = Host.launch(LandingScreenActivity.class);
        tap(landing, R.id.shop_finder_option_layout, ShopFinderWebActivity.class, "shop_finder", R.string.find_a_shop);
        tap(landing, R.id.order_currency_option_layout, OrderCurrencyWebActivity.class, "order_currency", R.string.order_currency);
        // Registering opens a screen of its own; its "no" button leads to the page for a missing
        // card, titled register_help.
        Host.tap(landing.findViewById(R.id.register_new_account_layout));
        tap(Host.follow(), R.id.register_step_1_no_button, RegisterStep1NoCardWebActivity.class, "travel_money_card", R.string.register_help);

        // signInAlice returns the home activity whose options menu holds the remaining page items.
        Activity home = Host.signInAlice();
        menu(home, R.id.action_shop_finder, ShopFinderWebActivity.class, "shop_finder", R.string.find_a_shop);
        menu(home, R.id.action_order_currency, OrderCurrencyWebActivity.class, "order_currency", R.string.order_currency);
        menu(home, R.id.action_help, HelpActivity.class, "help", R.string.action_help);
        menu(home, R.id.action_privacy_policy, PrivacyPolicyActivity.class, "privacy_policy", R.string.action_privacy_policy);
        menu(home, R.id.action_t_and_cs, TermsAndConditionsActivity.class, "terms_and_conditions", R.string.action_t_and_cs);
    }

    @Test
    public void aPageThatFailsToLoadSaysSoAndCloses() {
        Activity landing = Host.launch(LandingScreenActivity.class);
        // The help page is reached here through the calculator screen's menu before the failure is
        // reported.
        Host.tap(landing.findViewById(R.id.fx_calc_option_layout));
        shadowOf(Host.follow()).clickMenuItem(R.id.action_help);
        Activity help = Host.follow();
        WebView webView = webView(help);
        // Robolectric's WebView loads nothing, so the callbacks a failed load would cause are
        // called by hand on the client the activity set: first the host-lookup error for the help
        // URL, then page finished.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", PAGES + "help");
        client.onPageFinished(webView, PAGES + "help");
        // Lets the queued fragment transaction run, so the message dialog has been added by the
        // time it is looked up by tag.
        Host.settle();

        DialogFragment message = (DialogFragment) help.getFragmentManager().findFragmentByTag("message_dialog");
        assertTrue(Host.texts(message.getView()).contains(help.getString(R.string.failed_to_load_web_page)));
        Host.tap(message.getView().findViewById(R.id.continue_button));
        assertTrue(help.isFinishing());
    }
}
