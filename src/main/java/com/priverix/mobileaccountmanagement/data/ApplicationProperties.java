/*
 * Holds application settings as public fields: link strings, customer service contacts, feature
 * flags such as balance hiding, screenshot blocking, virtual cards, multiple currencies and
 * funding, and a nested Notifications object.
 */
package com.priverix.mobileaccountmanagement.data;

public class ApplicationProperties
{    
    public String order_currency_url;
    public String help;
    
    public boolean transfer;
    
    public Notifications notifications;
    
    public String terms_and_conditions;
    
    public String travel_money_card_url;
    
    public String customerServicesNumber;
    public String customerServicesEmail;
    
    public boolean hide_balance;
    
    public boolean disable_screen_shots;
    
    public boolean virtual_card_enabled;
    
    public boolean multi_currency_enabled;
    
    public String shop_finder_url;
    
    public String privacy_policy;
    
    public boolean funding_enabled;
    public String fx_rates_url;
}
