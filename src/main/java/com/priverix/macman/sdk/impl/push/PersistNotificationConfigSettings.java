package com.priverix.macman.sdk.impl.push;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.impl.http.IOUtils;
import com.priverix.macman.sdk.model.NotificationResources;
import com.priverix.macman.sdk.model.NotificationServiceConfiguration;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the push configuration and notification resources in app-private files using Java
 * serialization. A value that cannot be serialized is logged and not stored.
 */
public class PersistNotificationConfigSettings {

	public static final String PERSIST_NOTIFICATION_FILENAME = "configNotification";
	public static final String NOTIFICATION_RESOURCES_FILENAME = "NotificationResources";
	
	/**
	 * Write a copy of the passed in notification configuration settings to the apps private file system so the 
	 * settings can be restored later.
	 * 
	 * @param app The application that has created the push notification service
	 * @param settings The settings used to configure the push notification service 
	 */
	public static void persistNotificationSettings(Application app, NotificationServiceConfiguration settings) {
		
		ObjectOutputStream os;
		FileOutputStream fos = null;
		
		try {
			// Push is landed and its components disabled while the file is written. If writing
			// throws, the enable below is skipped and push stays disabled.
			UrbanAirshipConfigurator ua = new UrbanAirshipConfigurator(app);
			ua.disableUrbanAirship();

			fos = app.openFileOutput(PERSIST_NOTIFICATION_FILENAME, Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fos);
			os.writeObject(settings);
	
			ua.enableUrbanAirship();
		
		} catch (Exception e){
			Crashlytics.logException(e);
		}finally {
			IOUtils.closeQuietly(fos);
		}
	}
	
	/**
	 * Read in a copy of the notification configuration settings that is stored on the apps private file system.
	 * 
	 * @param app The application that has created the push notification service
	 * @return A notification settings object or null if it could not be read
	 */
	public static NotificationServiceConfiguration restoreNotificationSettings(Application app) {
		
		ObjectInputStream is = null;
		FileInputStream fis = null;
		NotificationServiceConfiguration settings = null;
		
		try {
			// A missing file throws here, so null is returned and push is disabled in the catch.
			fis = app.openFileInput(PERSIST_NOTIFICATION_FILENAME);
			is = new ObjectInputStream(fis);
			settings = (NotificationServiceConfiguration)is.readObject();
			
			// A successful read turns push back on; its takeoff happens inside
			// enableUrbanAirship().
			if (settings != null){
				UrbanAirshipConfigurator ua = new UrbanAirshipConfigurator(app);
				ua.enableUrbanAirship();
			}else {
				UrbanAirshipConfigurator ua = new UrbanAirshipConfigurator(app);
				ua.disableUrbanAirship();
			}
			
		} catch (Exception e) {
			Crashlytics.logException(e);
			//the settings could not be read so disable Urban Airship
			UrbanAirshipConfigurator ua = new UrbanAirshipConfigurator(app);
			ua.disableUrbanAirship();			
		} finally {
			IOUtils.closeQuietly(fis);
		}
		return settings;
	}

	
	/**
	 * Write a copy of the passed in notification resources settings to the apps private file system so they can be
	 * restored later.
	 * 
	 * @param appContext The context for the application that has created the push notification service
	 * @param settings The resources used to configure the push notification image resources 
	 */
	public static void persistNotificationResources(Context appContext, NotificationResources settings) {
		
		ObjectOutputStream os;
		FileOutputStream fos = null;
		
		try {
			fos = appContext.openFileOutput(NOTIFICATION_RESOURCES_FILENAME, Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fos);
			os.writeObject(settings);
		
		} catch (Exception e){
			Crashlytics.logException(e);
		}finally {
			IOUtils.closeQuietly(fos);
		}
	}
	
	/**
	 * Read in a copy of the notification resources settings that is stored on the apps private file system.
	 * 
	 * @param appContext The context for the application that has created the push notification service
	 * @return A notification resource settings object or null if it could not be read
	 */
	public static NotificationResources restoreNotificationResources(Context appContext) {
		
		ObjectInputStream is = null;
		FileInputStream fis = null;
		NotificationResources settings = null;
		
		try {
			fis = appContext.openFileInput(NOTIFICATION_RESOURCES_FILENAME);
			is = new ObjectInputStream(fis);
			settings = (NotificationResources)is.readObject();
		} catch (Exception e) {
			// Unlike the settings restore, a failure here leaves the push state unchanged.
			Crashlytics.logException(e);
		} finally {
			IOUtils.closeQuietly(fis);
		}
		return settings;
	}
	
	/**
	 * Deleting files that do not exist is harmless. Afterwards both restores return null until new
	 * values are persisted.
	 */
	public static void resetToFactorySettings(Application app){
		
		app.deleteFile(NOTIFICATION_RESOURCES_FILENAME);
		app.deleteFile(PERSIST_NOTIFICATION_FILENAME);
		
		UrbanAirshipConfigurator ua = new UrbanAirshipConfigurator(app);
		ua.disableUrbanAirship();
		
	}
}
