/*
 * Help screen; all its behaviour comes from MenuWebViewActivity.
 */
package com.priverix.mobileaccountmanagement.activities;

public class HelpActivity extends MenuWebViewActivity {
}
