/*
 * Switches Urban Airship push support on or off by landing UAirship and then setting the enabled
 * state of six manifest components through the PackageManager. Both methods land first, so the
 * library is stopped before any component state changes. enableUrbanAirship then calls
 * Autopilot.automaticTakeOff, so take-off happens only once the components are enabled;
 * disableUrbanAirship leaves the library landed. DONT_KILL_APP keeps the running process alive
 * while the states change.
 */
package com.priverix.macman.sdk.impl.push;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.urbanairship.Autopilot;
import com.urbanairship.CoreReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.UrbanAirshipProvider;
import com.urbanairship.analytics.EventService;
import com.urbanairship.push.GCMPushReceiver;
import com.urbanairship.push.PushService;

public class UrbanAirshipConfigurator {

	/**
	 * Supplies both the PackageManager and the package used to build every ComponentName.
	 */
	private Application app;
	
	public UrbanAirshipConfigurator(Application app){
		this.app = app;
	}
		
	public void enableUrbanAirship(){
		
		// Landing first means the library is not running while its receivers and services are
		// being switched.
		UAirship.land();

		PackageManager pm = app.getPackageManager();
	
		ComponentName coreReceiverName = new ComponentName(app, CoreReceiver.class);
		ComponentName gcmPushReceiverName =  new ComponentName(app, GCMPushReceiver.class);
		ComponentName	 pushServiceName =  new ComponentName(app, PushService.class);
		ComponentName eventServiceName =  new ComponentName(app, EventService.class);
		ComponentName urbanAirshipProviderName =  new ComponentName(app, UrbanAirshipProvider.class);
        // PushReceiver is this package's own receiver, toggled together with the five library
        // components, so both methods leave all six in the same state.
        ComponentName pushReceiverName = new ComponentName(app, PushReceiver.class);

		// Component states set this way persist across restarts of the app until another call
		// changes them.
		pm.setComponentEnabledSetting(coreReceiverName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(gcmPushReceiverName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(pushServiceName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(eventServiceName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(urbanAirshipProviderName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(pushReceiverName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		// Runs only after all six components are enabled, so the library starts with its
		// receivers, services and provider reachable.
		Autopilot.automaticTakeOff(app);

	}	
	
	/**
	 * Does the same as enableUrbanAirship with the opposite state and without the take-off, so the
	 * library stays landed afterwards.
	 */
	public void disableUrbanAirship(){
		
		UAirship.land();
		
		PackageManager pm = app.getPackageManager();
		
		ComponentName coreReceiverName = new ComponentName(app, CoreReceiver.class);
		ComponentName gcmPushReceiverName = new ComponentName(app, GCMPushReceiver.class);
		ComponentName pushServiceName = new ComponentName(app, PushService.class);
		ComponentName eventServiceName = new ComponentName(app, EventService.class);
		ComponentName urbanAirshipProviderName = new ComponentName(app, UrbanAirshipProvider.class);
        ComponentName pushReceiverName = new ComponentName(app, PushReceiver.class);

		// Once disabled, the system no longer delivers broadcasts to these receivers or starts
		// these services and the provider.
		pm.setComponentEnabledSetting(coreReceiverName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(gcmPushReceiverName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(pushServiceName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(eventServiceName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(urbanAirshipProviderName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(pushReceiverName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		
	}
	
}
