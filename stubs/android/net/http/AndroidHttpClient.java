/*
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient (gone from the platform since
 * API 23, so absent from android-all 15). It hands the real work on to httpclient 4.5's
 * DefaultHttpClient, set up as the platform class was: the given user agent, 60 s timeouts,
 * redirects not followed, a connection per request.
 */
package android.net.http;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.client.params.HttpClientParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private AndroidHttpClient(HttpParams params) {
        super(params);
    }

    /**
     * The context is ignored here; the platform class used it for an SSL session cache, and it
     * also set an 8 KB socket buffer.
     */
    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpClientParams.setRedirecting(params, false);
        HttpProtocolParams.setUserAgent(params, userAgent);
        return new AndroidHttpClient(params);
    }

    /** Releases the connection; the client is not used again. */
    public void close() {
        getConnectionManager().shutdown();
    }
}
