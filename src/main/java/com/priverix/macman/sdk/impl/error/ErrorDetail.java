/*
 * Holds the fields of a server error body's error object.
 */
package com.priverix.macman.sdk.impl.error;

class ErrorDetail {

	public String chopinMessage;	
	public String chopinErrorDetail;
	public String chopinResultCode;
	
}
