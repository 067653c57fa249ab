/*
 * Contract for request header values: a certificate, a passcode and an optional msisdn, each with
 * a presence check.
 */
package com.priverix.macman.sdk.impl.http;

public interface IHttpHeader 
{
	boolean isValid();

	String getCertificate();
	
	void setCertificate(String certificate);

	String getPasscode();
	
	void setPasscode(String passcode);

	boolean haveValidPasscode();
	
	String getMsisdn();
	
	boolean hasMsisdn();
}
