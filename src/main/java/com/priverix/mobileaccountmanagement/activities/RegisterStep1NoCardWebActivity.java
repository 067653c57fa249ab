/*
 * Adds nothing to LandingScreenWebActivity; all behaviour is inherited.
 */
package com.priverix.mobileaccountmanagement.activities;

public class RegisterStep1NoCardWebActivity extends LandingScreenWebActivity
{
}
