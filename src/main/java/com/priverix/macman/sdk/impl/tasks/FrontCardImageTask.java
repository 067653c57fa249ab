/*
 * Posts front-of-card parameters and reads the reply as a CardImageImpl. Before the success
 * handler sees the image, its token is passed to AppClient.initRearCard.
 */
package com.priverix.macman.sdk.impl.tasks;

import android.app.Application;

import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.impl.AppClient;
import com.priverix.macman.sdk.impl.http.PPSHeaders;
import com.priverix.macman.sdk.impl.model.CardImageImpl;
import com.priverix.macman.sdk.impl.model.FrontCardParametersWrapper;
import com.priverix.macman.sdk.model.CardImage;
import com.priverix.macman.sdk.model.CardParameters;

import java.io.IOException;
import java.lang.reflect.Method;

public class FrontCardImageTask extends AppServerTask
{
    /**
     * @param cardParams Card details
     * @throws IOException 
     */
    public FrontCardImageTask (Application appObj, String urlString,
            PPSHeaders ppsHeaders, CardParameters cardParams, SuccessHandlers.OnGetFrontCardImageComplete successHandler,
            AppClientErrorHandler errorHandler, Method successMethod) 
                    throws IOException
    {
        // The JSON payload is built here, so an IOException from FrontCardParametersWrapper is
        // thrown by the constructor before the task can be executed.
        super(appObj, HttpMethod.POST, errorHandler, urlString,
                ppsHeaders, (new FrontCardParametersWrapper(cardParams)).getJsonPayload(),
                successHandler, successMethod, CardImageImpl.class);
    }

    @Override
    protected Object preProcessResult(Object o)
    {
        // Only non-error results reach this method, and for a 200 reply that is the object read
        // into CardImageImpl, so the cast holds.
        CardImage front = (CardImage)o;
        
        // Runs on the UI thread inside onPostExecute, before notifyResult passes the same image
        // on.
        AppClient.instance().initRearCard(front.getToken());

        return front;
    }
}
