package com.priverix.macman.sdk.error;

/**
 * Contains payload information from the PPS
 *
 */
public abstract class ServerError extends AppClientError {

	/**
	 * Return the HTTP status code
	 * @return the HTTP status code
	 */
	public abstract int getStatusCode();
	
	/**
	 * Payload from the error body; each stays null when the body was absent or could not be
	 * parsed.
	 */
	public abstract String getServerErrorDetail();
	public abstract String getServerMessage();
	public abstract String getServerResultCode();
	
	/**
	 * protected (so api users cannot instantiate)
	 */
	protected ServerError() {}

}
