package com.priverix.mobileaccountmanagement.activities;

/**
 * The activity that displays the privacy policy.
 *
 */
public class PrivacyPolicyActivity extends MenuWebViewActivity {

}
