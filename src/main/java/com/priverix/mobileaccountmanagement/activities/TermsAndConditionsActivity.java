package com.priverix.mobileaccountmanagement.activities;

/**
 * This class simply extends {@link MenuWebViewActivity} to allow the user to view the terms and conditions.
 */
public class TermsAndConditionsActivity extends MenuWebViewActivity {}
