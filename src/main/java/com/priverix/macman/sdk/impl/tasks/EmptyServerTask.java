/*
 * Runs a request of any method and reports only whether it succeeded. The reply is still parsed
 * into resultJsonClass, so JSON that cannot be read still ends as a system error, but the parsed
 * object is dropped.
 */
package com.priverix.macman.sdk.impl.tasks;

import android.app.Application;

import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.impl.http.PPSHeaders;

import java.lang.reflect.Method;

public class EmptyServerTask extends AppServerTask
{
    public EmptyServerTask (Application appObj, HttpMethod httpRequestType,
            AppClientErrorHandler errorHandler, String urlString, PPSHeaders ppsHeaderRef, String payload,
            Object successHandler, Method successMethod, Class<?> resultJsonClass)
    {
        super(appObj, httpRequestType, errorHandler, urlString, ppsHeaderRef, payload, successHandler, successMethod, resultJsonClass);
    }

    /**
     * Returning null makes notifyResult invoke successMethod with no arguments, so the method
     * passed in must take none.
     */
    @Override
    protected Object preProcessResult(Object o)
    {
        // Don't pass the object returned by the server on to the SuccessHandler.
        return null;
    }
}
