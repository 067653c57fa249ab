/*
 * Requests an encrypted MSISDN from the server through AppServerTask, which maps the response to
 * EncryptedMSISDN. The preProcessResult override then reduces that object to its encrypted string
 * alone.
 */
package com.priverix.macman.sdk.impl;

import android.app.Application;

import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.impl.http.PPSHeaders;
import com.priverix.macman.sdk.impl.model.EncryptedMSISDN;
import com.priverix.macman.sdk.impl.tasks.AppServerTask;

import java.lang.reflect.Method;

public class EncryptMsisdnServerTask extends AppServerTask {
	public EncryptMsisdnServerTask(Application application,
			HttpMethod method,
			AppClientErrorHandler errorHandler, 
			String url, PPSHeaders headers,
			final String messageBody, 
			Object successHandler, Method successHandlerMethod) {
		
		// Passing EncryptedMSISDN.class as the result type is what preProcessResult's cast below
		// relies on.
		super(application, method, errorHandler, 
				url, headers,
				messageBody, successHandler, successHandlerMethod, EncryptedMSISDN.class);
	}

	@Override
	protected Object preProcessResult(Object result) {
		// The cast needs the result to be an EncryptedMSISDN; any other type throws
		// ClassCastException.
		return ((EncryptedMSISDN)result).getEncryptedMsisdn(); // just return the encrypted msisdn 
	};
	

}
