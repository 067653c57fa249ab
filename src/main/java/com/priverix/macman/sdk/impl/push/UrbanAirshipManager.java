package com.priverix.macman.sdk.impl.push;

import android.app.Application;

import com.priverix.macman.sdk.model.NotificationResources;
import com.priverix.macman.sdk.model.NotificationServiceConfiguration;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;
import com.urbanairship.push.CustomPushNotificationBuilder;
import com.urbanairship.push.PushManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Takeoff hook that starts push only when both the persisted configuration and the persisted
 * resources can be read.
 */
public class UrbanAirshipManager extends Autopilot {

	@Override
	public void execute(Application app) {
		
		NotificationServiceConfiguration config = PersistNotificationConfigSettings.restoreNotificationSettings(app);
		NotificationResources resources = PersistNotificationConfigSettings.restoreNotificationResources(app);
		
		if (config != null && resources != null){
			
			/*
			 * Both the service configuration and the notification resources were restored, so take off with them.
			 */
			
			AirshipConfigOptions airshipConfigOptions = AirshipConfigOptions.loadDefaultOptions(app);
			
			//set the Urban Airship application key from the service configuration
			airshipConfigOptions.productionAppKey = config.getuaApplicationKey();
			// The stored key and secret override the defaults loaded above.
			airshipConfigOptions.productionAppSecret = config.getuaApplicationSecret();
			
			//always use the production app
			airshipConfigOptions.inProduction = true;
				
			UAirship.takeOff(app, airshipConfigOptions);
				
			//configure notification tag to filter notifications to specific devices only
			Set<String> tags = new HashSet<String>();
			// setTags replaces any earlier tags with this single tag.
			tags.add(config.getuaTag());
			PushManager.shared().setTags(tags);
			
			//enable push notifications
			PushManager.enablePush();

			//set the notifications custom layout
			CustomPushNotificationBuilder cb = new CustomPushNotificationBuilder();
			cb.layout = resources.getNotificationLayoutId();
			cb.layoutIconDrawableId = resources.getLayoutIconDrawableId();
			cb.statusBarIconDrawableId = resources.getStatusBarDrawableIconId();
			cb.layoutIconId = resources.getLayoutIconId();
			cb.layoutMessageId = resources.getLayoutMessageId();
			cb.layoutSubjectId = resources.getLayoutSubjectId();
			// A fixed notification id of 1, so each new push replaces the notification already
			// shown.
			cb.constantNotificationId = PushReceiver.NOTIFICATION_ID;
			PushManager.shared().setNotificationBuilder(cb);

			// PushReceiver is one of the components UrbanAirshipConfigurator enables and disables,
			// so it is off whenever push is disabled.
			PushManager.shared().setIntentReceiver(PushReceiver.class);

		}else{
			/*
			 * No stored configuration or resources, so land Urban Airship.
			 */
			
			UAirship.land();
		}
	}
}
