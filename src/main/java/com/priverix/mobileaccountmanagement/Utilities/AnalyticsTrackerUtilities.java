/*
 * Sends screen views and events to Firebase Analytics. A screen is named by looking up the simple
 * class name of the caller's class in a fixed map, with a default name when there is no match.
 * Every event goes out under one event name and carries category, action and label parameters,
 * which callers fill from the public constants here. The map is built once when the class loads
 * and is read-only after that, so the class holds no changing state.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsTrackerUtilities {
    /**
     * Values for the "category" parameter of trackEvent.
     */
    public static final String ANALYTICS_CATEGORY_AUTHENTICATION = "Authentication";
    public static final String ANALYTICS_CATEGORY_TRANSACTION = "Transaction";
    public static final String ANALYTICS_CATEGORY_REGISTRATION = "Registration";
    public static final String ANALYTICS_CATEGORY_FX_CALCULATOR = "FX Calculator";

    /**
     * Values for the "action" parameter of trackEvent, meant to be paired with a matching
     * category.
     */
    public static final String ANALYTICS_ACTION_LOG_IN = "Log in";
    public static final String ANALYTICS_ACTION_TRANSFER = "Transfer";
    public static final String ANALYTICS_ACTION_REGISTER = "Register";
    public static final String ANALYTICS_ACTION_TOPUP = "Top up";
    public static final String ANALYTICS_ACTION_FX_CONVERSION = "FX conversion";

    /**
     * Values for the "label" parameter; the two detail labels are String.format patterns that take
     * two arguments, e.g. "From %s to %s" with "GBP" and "EUR" gives "From GBP to EUR".
     */
    public static final String ANALYTICS_LABEL_SUCCESS = "Success";
    public static final String ANALYTICS_LABEL_FAILURE = "Failure";
    public static final String ANALYTICS_LABEL_FX_CONVERSION_DETAIL = "From %s to %s";
    public static final String ANALYTICS_LABEL_TRANSFER_DETAIL = "From %s to %s";

    /**
     * Reported for any class whose simple name is not a key in screenNameMap.
     */
    private static final String DEFAULT_SCREEN_NAME = "Mobile Account Manager";
    private static final String SIGN_IN_SCREEN_WITH_CREDENTIALS =       "Sign-In With Credentials";
    private static final String BALANCES_SCREEN =                       "Balances";
    private static final String STORED_CARDS_SCREEN =                   "Stored Cards";
    private static final String TRANSFER_SCREEN =                       "Transfer";
    private static final String TRANSACTIONS_SCREEN =                   "Transactions";
    private static final String HELP_SCREEN =                           "Help";
    private static final String TS_CS_SCREEN =                          "Terms & Conditions";
    private static final String PRIVACY_POLICY_SCREEN =                 "Privacy Policy";
    private static final String CHANGE_PASSCODE_SCREEN =                "Change Passcode";
    private static final String TOP_UP_AMOUNT_SCREEN =                  "Top-Up Amount";
    private static final String TOP_UP_CONFIRMATION_SCREEN =            "Top-Up Confirmation";
    private static final String TRANSFER_CONFIRMATION_SCREEN =          "Transfer Confirmation";
    private static final String EDIT_CARD_NICKNAME_SCREEN =             "Edit Card Nickname";
    private static final String DELETE_CARD_SCREEN =                    "Delete Card";
    private static final String FX_CALCULATOR_SCREEN =                  "Travel Money Calculator";
    private static final String ORDER_CURRENCY_SCREEN =                 "Order Travel Money";
    private static final String SHOP_FINDER_SCREEN =                    "Find a TUI Shop";
    private static final String ATM_FINDER_SCREEN =                     "Find an ATM";
    /**
     * Step 1 is reported as plain "Register" and steps 2 to 4 as "1/3" to "3/3".
     */
    private static final String REGISTER_STEP_1_SCREEN =                "Register";
    private static final String REGISTER_STEP_2_SCREEN =                "Register 1/3";
    private static final String REGISTER_STEP_3_SCREEN =                "Register 2/3";
    private static final String REGISTER_STEP_4_SCREEN =                "Register 3/3";
    private static final String REGISTER_HELP_SCREEN =                  "Register Help";

    /**
     * Keyed by Class.getSimpleName(), so renaming a mapped class makes it fall back to
     * DEFAULT_SCREEN_NAME.
     */
    private static final Map<String,String> screenNameMap;

    static
    {
        Map<String,String> aMap = new HashMap<>();
        aMap.put("SignInActivity",                      SIGN_IN_SCREEN_WITH_CREDENTIALS);
        aMap.put("MultiCurrencyFragment",               BALANCES_SCREEN);
        aMap.put("FundingFragment",                     STORED_CARDS_SCREEN);
        aMap.put("TransferFragment",                    TRANSFER_SCREEN);
        aMap.put("MultiCurrencyTransactionsFragment",   TRANSACTIONS_SCREEN);
        aMap.put("HelpActivity",                        HELP_SCREEN);
        aMap.put("TermsAndConditionsActivity",          TS_CS_SCREEN);
        aMap.put("PrivacyPolicyActivity",               PRIVACY_POLICY_SCREEN);
        aMap.put("ChangePasscodeActivity",              CHANGE_PASSCODE_SCREEN);
        aMap.put("MultiCurrencyTopupAmount",            TOP_UP_AMOUNT_SCREEN);
        aMap.put("TopupConfirmationActivity",           TOP_UP_CONFIRMATION_SCREEN);
        aMap.put("TransferConfirmationActivity",        TRANSFER_CONFIRMATION_SCREEN);
        aMap.put("RenameCardActivity",                  EDIT_CARD_NICKNAME_SCREEN);
        aMap.put("DeleteCardActivity",                  DELETE_CARD_SCREEN);
        aMap.put("FXCalculatorActivity",                FX_CALCULATOR_SCREEN);
        aMap.put("OrderCurrencyWebActivity",            ORDER_CURRENCY_SCREEN);
        aMap.put("ShopFinderWebActivity",               SHOP_FINDER_SCREEN);
        aMap.put("ATMFinderActivity",                   ATM_FINDER_SCREEN);
        aMap.put("RegisterStep1Activity",               REGISTER_STEP_1_SCREEN);
        aMap.put("RegisterStep2Activity",               REGISTER_STEP_2_SCREEN);
        aMap.put("RegisterStep3Activity",               REGISTER_STEP_3_SCREEN);
        aMap.put("RegisterStep4Activity",               REGISTER_STEP_4_SCREEN);
        aMap.put("RegisterStep1NoCardWebActivity",      REGISTER_HELP_SCREEN);

        // Wrapping the map makes any later put throw UnsupportedOperationException.
        screenNameMap = Collections.unmodifiableMap(aMap);
    }

    /**
     * trackScreen always passes the activity's own class, so the fragment keys in the map are only
     * reached when callers pass a fragment class to mapClassNameToFriendlyScreenName themselves.
     */
    public static void trackScreen(FirebaseAnalytics firebaseAnalytics, Activity activity) {
        // The null third argument leaves the screen class that Firebase records unchanged.
        firebaseAnalytics.setCurrentScreen(activity, mapClassNameToFriendlyScreenName(activity.getClass()), null);
    }

    /**
     * The three values are sent as Bundle parameters of one shared event name, so reports must
     * filter on those parameters rather than on the event name.
     */
    public static void trackEvent(FirebaseAnalytics firebaseAnalytics, String category, String action, String label) {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        bundle.putString("action", action);
        bundle.putString("label", label);
        firebaseAnalytics.logEvent("pps_event", bundle);
    }

    public static String mapClassNameToFriendlyScreenName(Class cls){
        // Only the simple name is matched, so classes with the same name in different packages get
        // the same screen name.
        String screenName = screenNameMap.get(cls.getSimpleName());
        return (screenName != null) ? screenName : DEFAULT_SCREEN_NAME;
    }
}
