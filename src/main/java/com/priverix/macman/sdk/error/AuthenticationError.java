package com.priverix.macman.sdk.error;

/**
 * An authentication error, identified by its HTTP status code.
 *
 */

public abstract class AuthenticationError extends AppClientError {
	
	/**
	 * Return the HTTP status code
	 * @return the HTTP status code
	 */
	public abstract int getStatusCode();

	/**
	 * protected (so api users cannot instantiate)
	 */
	protected AuthenticationError() {}

}
