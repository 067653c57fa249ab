/*
 * Builds the client that the SDK's requests go through. It is an AndroidHttpClient carrying the
 * app's user agent, and its https scheme on port 443 is replaced by a socket factory over a TLS
 * context that accepts only what PublicKeyManager, given the SystemKeyStore instance, accepts.
 */
package com.priverix.macman.sdk.impl.http;

import android.app.Application;
import android.net.http.AndroidHttpClient;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class AppHttpClient {

	/**
	 * A new client for each request, closed by the caller. https is checked by PublicKeyManager;
	 * plain http is left as the client has it.
	 */
	public static AndroidHttpClient getDefaultClient(Application application) throws GeneralSecurityException {
		AndroidHttpClient client = AndroidHttpClient.newInstance(UserAgentProvider.getUserAgentString(application), application);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers and a null random source let the installed providers supply their
		// defaults.
		sslContext.init(null, new TrustManager[] {new PublicKeyManager(application, SystemKeyStore.getInstance(application))}, null);
		client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, new SSLSocketFactory(sslContext)));
		return client;
	}
}
