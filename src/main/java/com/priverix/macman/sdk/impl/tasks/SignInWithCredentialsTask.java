/*
 * Posts login credentials to the certificateFromCredentials endpoint without PPS headers. On
 * success it saves the returned cardholder reference, and the certificate with the new passcode
 * taken from the credentials, in AppClient. It then calls the OnSignIn handler with no argument.
 */
package com.priverix.macman.sdk.impl.tasks;

import android.app.Application;

import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.impl.AppClient;
import com.priverix.macman.sdk.impl.model.CertificateAndCardholderRefImpl;
import com.priverix.macman.sdk.impl.model.LoginCredentialsImpl;
import com.priverix.macman.sdk.impl.util.ReflectionUtils;
import com.priverix.macman.sdk.model.Credentials;

import java.io.IOException;

/**
 * Signs in with credentials and obtains a certificate and cardholder reference from the server.
 */
public class SignInWithCredentialsTask extends AppServerTask
{
    /**
     * Taken from the credentials at construction because the reply is handled after the request
     * has finished.
     */
    private String passcode;
    SuccessHandlers.OnSignIn signinSuccessHandler;

    public SignInWithCredentialsTask(Application appObj, String baseUrl, Credentials credentials,
            SuccessHandlers.OnSignIn signinsuccesshandler, AppClientErrorHandler errorHandler) throws IOException
    {
        // Null headers mean createForURL adds no PPS or MSISDN headers to this request.
        super(appObj, HttpMethod.POST, errorHandler,
                 baseUrl + "/certificateFromCredentials", null, (new LoginCredentialsImpl(
                credentials)).getJsonPayload(), signinsuccesshandler, ReflectionUtils
                .getSuccessHandler(SuccessHandlers.OnSignIn.class, null), CertificateAndCardholderRefImpl.class);
        passcode = credentials.getNewPasscode();
        signinSuccessHandler = signinsuccesshandler;
    }

    @Override
    protected Object preProcessResult(Object result)
    {
        // Only non-error results get here, and a 200 reply was read into
        // CertificateAndCardholderRefImpl, so the cast holds.
        CertificateAndCardholderRefImpl certandcardholder = (CertificateAndCardholderRefImpl) result;
        //store cardholderRef
        AppClient.instance().initCardholderRef(application,certandcardholder.getCardholderRef());
        //store certificate and passcode
        AppClient.instance().initHeaders(application,certandcardholder.getCertificate(),passcode);
        // A null result makes notifyResult invoke the OnSignIn method with no argument.
        return null;
    }
}
