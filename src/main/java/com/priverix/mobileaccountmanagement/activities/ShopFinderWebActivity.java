/*
 * Reuses LandingScreenWebActivity's behaviour unchanged under a separate activity class.
 */
package com.priverix.mobileaccountmanagement.activities;

public class ShopFinderWebActivity extends LandingScreenWebActivity {
}
