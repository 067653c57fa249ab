/*
 * Builds a User-Agent value from the app name supplied by AppClient, the installed version name,
 * the device model and the OS release.
 */
package com.priverix.macman.sdk.impl.http;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.impl.AppClient;

public class UserAgentProvider {
	
	public static String getUserAgentString(final Application application) {
		final StringBuilder userAgent = new StringBuilder();
		// With app name App, version 2.1, model M1 and release 11, the result is "App/2.1
		// (Android) M1/11".
		return userAgent.append(AppClient.instance().getUserAgentAppName()).append("/")
				.append(getAppVersionNumber(application)).append(" (Android) ")
				.append(Build.MODEL).append("/")
				.append(Build.VERSION.RELEASE).toString();
	}

	/**
	 * Extracts the application version number from the AndroidManifest.xml.
	 */
	private static String getAppVersionNumber(final Context context) {
		try {
			final String result = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			if (result != null) {
				return result;
			} 	
		} catch (final PackageManager.NameNotFoundException e) {
			Crashlytics.logException(e);
		}
		// Reached when the version name is null or the package lookup fails.
		return "0.0.0";
	}
}
