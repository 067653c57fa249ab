/*
 * Represents one entry in the settings list as a key and a display text, and opens the screen that
 * matches its key. PASSCODE opens the passcode change screen and NOTIFICATIONS opens the
 * notification settings screen; any other key does nothing when launched.
 */
package com.priverix.mobileaccountmanagement.data;

import android.content.Context;
import android.content.Intent;

import com.priverix.mobileaccountmanagement.activities.ChangePasscodeActivity;
import com.priverix.mobileaccountmanagement.activities.NotificationSettingsActivity;

import java.util.HashMap;
import java.util.Map;

public class SettingsOptions
{
	public final static String SETTINGS_OPTION_CHANGE_PASSCODE= "PASSCODE";
	public final static String SETTINGS_OPTION_NOTIFICATION_SETTINGS= "NOTIFICATIONS";
	
	final String OPTION_KEY = "optionKey";
	final String OPTION_VALUE = "optionValue";
	
	/**
	 * Key and text are kept in a map under two fixed names rather than in separate fields.
	 */
	Map <String, String> optionMap = new HashMap <>();

	public SettingsOptions(String optionKey, String optionValue)
	{
		optionMap.put(OPTION_KEY, optionKey);
		optionMap.put(OPTION_VALUE, optionValue);
	}
	
	public String getOptionText()
	{
		return optionMap.get(OPTION_VALUE);
	}
	
	public String getOptionKey()
	{
		return optionMap.get(OPTION_KEY);
	}
	
	/**
	 * The key must not be null, since equals is called on it.
	 */
	public void launchAssociatedActivity(final Context context)
	{
		if(getOptionKey().equals(SETTINGS_OPTION_CHANGE_PASSCODE))
			launchActivity(ChangePasscodeActivity.class, context);

		if(getOptionKey().equals(SETTINGS_OPTION_NOTIFICATION_SETTINGS))
			launchActivity(NotificationSettingsActivity.class, context);
			
	}
	
	private void launchActivity(final Class<?> classObject, final Context context) 
	{
		// The intent is built from the application context but started from the given context.
		final Intent intent = new Intent(context.getApplicationContext(), classObject);
        context.startActivity(intent);
	}
	
	public static boolean isNotificationKey(final String key)
	{
		return key.equals(SETTINGS_OPTION_NOTIFICATION_SETTINGS);
	}
	
}
