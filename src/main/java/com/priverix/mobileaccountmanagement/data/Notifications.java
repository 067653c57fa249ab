/*
 * Holds the notification texts for below-threshold and top-up events, nested in
 * ApplicationProperties.
 */
package com.priverix.mobileaccountmanagement.data;

public class Notifications
{
    public String below_threshold_notification;
    public String topup_notification;
}
