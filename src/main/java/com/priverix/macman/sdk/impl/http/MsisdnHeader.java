/*
 * Header variant that carries an msisdn instead of a certificate. It is built with the protected
 * PPSHeaders constructor and saved through the inherited writer, so it overwrites the same cert
 * file.
 */
package com.priverix.macman.sdk.impl.http;

import android.content.Context;

public class MsisdnHeader extends PPSHeaders {

	private static final long serialVersionUID = -2216253218641299492L;

	private String misdn;
	
	public MsisdnHeader(Context context, String msisdn)
	{
		setMisdn(msisdn);
		writeSerialisationObject(context);
	}

	@Override
	public boolean hasMsisdn() {
		return (getMsisdn() != null && getMsisdn().length() > 0);
	}

	@Override
	public String getMsisdn() {
		return this.misdn;
	}

	public void setMisdn(String misdn) {
		this.misdn = misdn;
	}
	
}
