/*
 * Posts a passcode change payload with the given PPS headers and reads the reply as a
 * CertificateImpl. That result reaches the one-argument success method that ReflectionUtils picks
 * from the handler unchanged, because preProcessResult is not overridden.
 */
package com.priverix.macman.sdk.impl.tasks;

import android.app.Application;

import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.impl.http.PPSHeaders;
import com.priverix.macman.sdk.impl.model.CertificateImpl;
import com.priverix.macman.sdk.impl.util.ReflectionUtils;

public class ChangePasscodeServerTask extends AppServerTask 
{
    public ChangePasscodeServerTask(Application appObj, AppClientErrorHandler errorHandler, String urlString, PPSHeaders ppsHeaderRef,
            String payload, SuccessCallback successHandler)
    {
        // The reply class fixes what the callback receives.
        super(appObj, HttpMethod.POST, errorHandler, urlString, ppsHeaderRef, payload, successHandler,
                ReflectionUtils.getSuccessHandler1Param(successHandler), CertificateImpl.class);
    }
}
