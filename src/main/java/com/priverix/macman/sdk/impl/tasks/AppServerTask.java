package com.priverix.macman.sdk.impl.tasks;

import android.app.Application;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.impl.AppClient;
import com.priverix.macman.sdk.impl.error.AuthenticationErrorImpl;
import com.priverix.macman.sdk.impl.error.ServerErrorImpl;
import com.priverix.macman.sdk.impl.error.SystemErrorImpl;
import com.priverix.macman.sdk.impl.http.AppHttpClient;
import com.priverix.macman.sdk.impl.http.IHttpHeader;
import com.priverix.macman.sdk.impl.http.IOUtils;
import com.priverix.macman.sdk.impl.http.PPSHeaders;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.HttpURLConnection;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * Base class used for perform operations to the server on a background thread and sending results back to the calling fragment or activity.
 */
public class AppServerTask extends AsyncTask<Void, Void, Object> 
{
    // Operations that can be performed
    public enum HttpMethod
    {
        /**
         * Each constant's text is the simple name of a request class in
         * org.apache.http.client.methods, which createForURL loads by reflection, so changing a
         * string breaks request creation.
         */
        POST("HttpPost"),
        PUT("HttpPut"),
        GET("HttpGet"),
        DELETE("HttpDelete");

		private final String text;

		private HttpMethod(final String text) {
			this.text = text;
		}
		@Override
		public String toString() {
			return text;
		}
    };

    // The url to send the data to
    final String urlString;

    // The headers to send to the Server
    final IHttpHeader ppsHeaders;

    // The JSON payload to send
    final String jsonPayload;
    final HttpMethod httpMethod;

    // The application
    final Application application;

    // The SuccessHandler object and the method on the SuccessHandler to call
    final Object successHandler;
    final Method successMethod;

    // The Error Handler
    final AppClientErrorHandler errorHandler;

	/**
	 * The type Jackson binds the response body to, used only when the status is 200.
	 */
	private Class<?> resultJsonClass;

    /**
     * This interface is not used in this class but sub-classes should implement
     * it so that the type of successHandler can be checked at compile time. The
     * sub-classes can then use ReflectionUtils to obtain the method that is to be
     * called when the server returns a successful result.
     */
    public interface SuccessCallback
    {
        void onSuccess(Object result);
    }

    /**
     * 
     * @param appObj
     *            The application.
     * @param httpRequestType
     *            What sort of an httpRequest to perform POST, GET, PUT,
     *            DELETE.
     * @param errorHandler
     *            The error handler to inform of errors.
     * @param urlString
     *            The URL to send the data to on the server.
     * @param ppsHeaders
     *            The PPS headers
     * @param payload
     *            The data to send encoded as a JSON Object
     * @param successHandler
     *            The object to inform on success.
     * @param successMethod
     *            The method on the SuccessHandler object to call.
     * @param resultJsonClass
     *            The class the JSON response is read into.
     */
    public AppServerTask (Application appObj, HttpMethod httpRequestType,
            AppClientErrorHandler errorHandler, String urlString, PPSHeaders ppsHeaders, String payload,
            Object successHandler, Method successMethod, Class<?> resultJsonClass)
    {
        this.application = appObj;
        this.successHandler = successHandler;
        this.errorHandler = errorHandler;
        this.urlString = urlString;
        this.ppsHeaders = ppsHeaders;
        this.jsonPayload = payload;
        this.httpMethod = httpRequestType;
        this.successMethod = successMethod;
		this.resultJsonClass = resultJsonClass;
    }

    @Override
    protected Object doInBackground(Void... params)
    {
        // A cancelled AsyncTask delivers its result to onCancelled instead of onPostExecute, so
        // this null never reaches the handlers.
        if (isCancelled())
        {
            // Background task has been cancelled.
            return null;
        }

        AndroidHttpClient client = null;
        InputStream in = null;

        try
        {
            int statusCode;
            // While the stub list has entries, each request uses up the next canned response in
            // insertion order, and no network call is made. The client stays null so the finally
            // block closes the stub stream.
            if ((ServerStubList.getServerStubList() != null)
                    && ServerStubList.getServerStubList().hasNext())
            {
                ServerStub serverStub = ServerStubList.getServerStubList().next();
                in = serverStub.inputStream;
                statusCode = serverStub.statusCode;
                client = null;
            }
            else
            {
                HttpRequestBase httpRequestBase = createForURL();
                client = AppHttpClient.getDefaultClient(application);
                AddCredentials(client);
                HttpResponse response = client.execute(httpRequestBase);
                statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
    
                in = entity.getContent();
            }
    
            // A 200 is parsed into resultJsonClass. A 401 or 403 becomes an authentication error,
            // which onPostExecute passes to AppClient before the error handler sees it. Any other
            // status becomes a server error built from the body.
            switch (statusCode)
            {
                case HttpURLConnection.HTTP_OK:
                    return doReadJson(in,new CustomObjectMapper());
    
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_FORBIDDEN:
                    return AuthenticationErrorImpl.createAuthenticationError(statusCode);
    
                default:
                    return ServerErrorImpl.createServerError(statusCode, in);
            }
        }
        catch (Exception e)
        {
            // Any failure, including a bad URL, an unknown method class or unparseable JSON,
            // becomes a result, so onPostExecute reports it through the error handler.
            return new SystemErrorImpl(e);
        }
        finally
        {
            // Closing the client releases the connection. Only a stub stream has to be closed
            // directly, because there is no client.
            if (client != null) {
                client.close();
            } else if (ServerStubList.getServerStubList() != null) {
                IOUtils.closeQuietly(in);
            }
            
            // This runs on every outcome, including failures and stubbed responses.
            AppClient.instance().resetInactivityTimer();
        }
    }

    /**
     * Subclasses can attach credentials to the client before execute. By default nothing is added.
     */
    protected void AddCredentials(HttpClient httpClient) {
		
	}

	/**
     * Creates an HttpRequestBase instance corresponding to the HttpRequestBase
     * operation requested. The object will contain the url specified by the
     * urlString member value, the JSON payload (if this is not null) and the
     * PPS headers.
     * 
     * @throws Exception
     *             If something goes wrong.
     */
    private HttpRequestBase createForURL() throws Exception
    {
        // Use the name to get the Class instance.
        Class<?> httpClazz = Class.forName("org.apache.http.client.methods." + httpMethod.toString());

        // Cast the newInstance result into an HttpRequestBase and set the URI
        HttpRequestBase httpRequestBase = (HttpRequestBase)httpClazz.newInstance();

        // A malformed urlString throws here, and doInBackground reports it as a system error.
        httpRequestBase.setURI(new URI(urlString));

        // Set the payload
        if (jsonPayload != null)
        {
            // A non-null payload is only valid with POST or PUT. HttpGet and HttpDelete do not
            // implement HttpEntityEnclosingRequest, so the cast throws and the task reports a
            // system error.
            HttpEntityEnclosingRequest httpEntityEnclosingRequest = (HttpEntityEnclosingRequest)httpRequestBase;
            httpEntityEnclosingRequest.addHeader("Content_type", "application/json");
            httpEntityEnclosingRequest.addHeader("Accept", "application/json");
            StringEntity payloadEntity = new StringEntity(jsonPayload);
            payloadEntity.setContentType("application/json");
            ((HttpEntityEnclosingRequest)httpRequestBase).setEntity(payloadEntity);
        }

        // Set the PPS headers in the http request.
        if (ppsHeaders != null)
        {
            // Valid PPS credentials take precedence. The MSISDN header is sent only when they are
            // not valid. If neither applies, no identifying header is sent.
            if (ppsHeaders.isValid())
            {
                // Send the PPS headers.
                httpRequestBase.addHeader("X-PPS-AS-Certificate", ppsHeaders.getCertificate());
                httpRequestBase.addHeader("X-PPS-AS-Passcode", ppsHeaders.getPasscode());
                httpRequestBase.addHeader("Cache-Control", "no-cache");
            }
            else if (ppsHeaders.hasMsisdn())
            {
                // Send the psueduo PPS session details.
                httpRequestBase.addHeader("X-EE-MSISDN", ppsHeaders.getMsisdn());
            }
        }

        return httpRequestBase;
    }

    /**
     * This runs on the UI thread. Errors are recognised by type, so a successful result must not
     * implement AppClientError.
     */
    @Override
    protected void onPostExecute(Object result)
    {
        if (!isCancelled())
        {
            if (result instanceof AppClientError)
            {
                AppClientError appClientError = (AppClientError)result;
                // Authentication handling in AppClient runs before the error handler is told.
                preProcessErrorResult(appClientError);
                errorHandler.onAppClientError((AppClientError)result);
            }
            else
            {
                notifyResult(preProcessResult(result));
            }
        }
    }

    /**
     * The arity of successMethod must match what preProcessResult returns: one argument for a
     * non-null result, none for null.
     */
    protected void notifyResult(Object o)
    {
        try
        {
            if (o != null)
            {
                successMethod.invoke(successHandler, o);
            }
            else
            {
                successMethod.invoke(successHandler);
            }
        }
        catch (Exception e)
        {
            // The message is the URL, the method name and, for a non-null result, the handler
            // class and the result text, e.g. "/x:onSuccess:Foo:bar".
            String message = urlString + ":" + successMethod.getName() + ":" +
            (o == null ? "" : successHandler.getClass().getName() +":" + o.toString());
            e = new Exception(message, e);
            try
            {
                errorHandler.onAppClientError(new SystemErrorImpl(e));
            }
            catch (Throwable t)
            {
                // If the error handler itself throws, the original failure is logged and the
                // handler's throwable is rethrown unchecked on the UI thread.
                Crashlytics.logException(e);
                throw new UndeclaredThrowableException(t, message);
            }
        }
    }

    protected void preProcessErrorResult(AppClientError appClientError) 
    {
        if (appClientError.getType() == AppClientError.TYPE.AUTHENTICATION)
        {
        	AppClient.instance().handleAuthenticationError(application);
        }
	}

	/**
	 * Subclasses can transform or consume the parsed result here. Returning null makes
	 * notifyResult call the no-argument form.
	 */
	protected Object preProcessResult(Object o)
    {
        return o;
    }

	/**
	 * This is called only for a 200, and it binds the whole body to resultJsonClass.
	 */
	protected Object doReadJson(InputStream in,final ObjectMapper objectMapper) throws IllegalStateException, IOException {
		return objectMapper.readValue(in, resultJsonClass);
	}
}
