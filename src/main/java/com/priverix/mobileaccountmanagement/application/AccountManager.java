/*
 * Sets up process-wide state when the app starts. It reads ApplicationProperties from a raw
 * resource with Jackson and installs an uncaught-exception handler for every thread. It also
 * creates a receiver for screen on/off broadcasts. When the screen turns off while the app is in
 * the foreground, the receiver clears the task stack, schedules MainActivity to start about a
 * second later, and ends the process.
 */
package com.priverix.mobileaccountmanagement.application;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.ScreenUtilities;
import com.priverix.mobileaccountmanagement.Utilities.TaskStackManager;
import com.priverix.mobileaccountmanagement.activities.MainActivity;
import com.priverix.mobileaccountmanagement.data.ApplicationProperties;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AccountManager extends Application{
	
	BroadcastReceiver mReceiver;
	
	private ApplicationProperties applicationProperties;

	public ApplicationProperties getApplicationProperties() {
		return applicationProperties;
	}
	@Override
	public void onCreate() {
		super.onCreate();

		ObjectMapper mapper = new ObjectMapper();
		try {
			// If reading or parsing fails, the exception is only logged, so applicationProperties
			// stays null and getApplicationProperties returns null to every caller.
			applicationProperties = mapper.readValue(getResources().openRawResource(R.raw.properties), ApplicationProperties.class);

		} catch (Exception e) {
			Crashlytics.logException(e); 
			e.printStackTrace();
		}
		
		// Any uncaught exception on any thread has its stack trace logged through Crashlytics, then
		// ends the process with exit status 1 instead of going through the default crash handling.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {  
			public void uncaughtException(Thread t, Throwable e) {  
				StringWriter stackTrace = new StringWriter(100);  
				e.printStackTrace(new PrintWriter(stackTrace));  
				Crashlytics.log(stackTrace.toString());
				System.exit(1);  
			}  
		});
		
		// Constructing ScreenHandler is enough to register it with this application for both
		// screen actions, and mReceiver keeps the instance.
		mReceiver = new ScreenHandler();
	}

	public class ScreenHandler extends BroadcastReceiver {
		
		private IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		public ScreenHandler()
		{
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(this,filter);

		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(Intent.ACTION_SCREEN_OFF)){
				if(!ScreenUtilities.isApplicationInBackground(getApplicationContext())){
					TaskStackManager.instance().clearStack();
					Intent nextIntent = new Intent(context ,MainActivity.class );
					// FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this request
					// code and intent before creating a new one, so only one relaunch is pending.
					PendingIntent launchActivity = PendingIntent.getActivity(context, 1972, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					// The alarm must be set before System.exit ends the process, because that is
					// the only way to reopen MainActivity afterwards. RTC is wall-clock time and
					// does not wake a sleeping device.
					alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, launchActivity);
					System.exit(0);
				}
			}
		}
	}
}
