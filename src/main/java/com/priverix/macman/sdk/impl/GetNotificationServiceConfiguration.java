/*
 * Builds and starts a GET request for the notification service configuration. A parsed
 * NotificationServiceConfigurationImpl goes to the stored success handler, and errors go to the
 * stored error handler. Both handlers are fixed at construction. Each call creates a new task and
 * returns an operation that is already running.
 */
package com.priverix.macman.sdk.impl;

import android.app.Application;

import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.impl.http.PPSHeaders;
import com.priverix.macman.sdk.impl.model.NotificationServiceConfigurationImpl;
import com.priverix.macman.sdk.impl.tasks.AppServerTask;
import com.priverix.macman.sdk.impl.util.ReflectionUtils;

public class GetNotificationServiceConfiguration {
	
	/**
	 * ReflectionUtils looks up the success method on the handler's class by its
	 * NotificationServiceConfigurationImpl parameter type.
	 */
	public interface OnNotificationServiceSuccess {
		 void onSuccess(NotificationServiceConfigurationImpl notificationServiceConfiguration);
	}
	
	AppClientErrorHandler errorHandler;
	OnNotificationServiceSuccess successHandler; 
	
	public GetNotificationServiceConfiguration(OnNotificationServiceSuccess successHandler, AppClientErrorHandler errorHandler) {
		this.successHandler = successHandler; 
		this.errorHandler = errorHandler;
	}
	
	public AppClientOperation getNotificationServiceConfiguration(
			Application application, String baseUrl, PPSHeaders ppsHeaders){
		
		// The path is appended to baseUrl as it stands: a base of /api gives
		// /api/notificationServiceConfiguration. A GET sends no body, so the body is null.
		final AppServerTask getNotificationServiceConfigurationTask = new AppServerTask(
				application, AppServerTask.HttpMethod.GET, 
				errorHandler, baseUrl+"/notificationServiceConfiguration", ppsHeaders, null, successHandler,  
				ReflectionUtils.getSuccessHandler(successHandler.getClass(), NotificationServiceConfigurationImpl.class), 
				NotificationServiceConfigurationImpl.class);
		
		// Constructing AppClientOperationImpl executes the task, so the request is already under
		// way when this returns.
		return new AppClientOperationImpl(getNotificationServiceConfigurationTask);
	}
	

}
