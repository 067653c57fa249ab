package com.priverix.macman.sdk.model;

/**
 * Configuration of the push notification service
 */
public interface NotificationServiceConfiguration {

	/**
	 * Get the App key configured for this app 
	 * @return String API key
	 */
	String getuaApplicationKey();

	/**
	 * Get the Secret configured for this app 
	 * @return String secret
	 */
	String getuaApplicationSecret();
	
	/**
	 * Get the notification tag to associate with this app.
	 * @return String tag
	 */
	String getuaTag();

}
