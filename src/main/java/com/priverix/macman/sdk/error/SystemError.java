package com.priverix.macman.sdk.error;

/**
 * A catch all for non recoverable errors
 *
 */
public abstract class SystemError extends AppClientError {

	/**
	 * May be null; the shown toString allows for that.
	 */
	public abstract Throwable getThrowable();
	
	/**
	 * protected (so api users cannot instantiate)
	 */
	protected SystemError() {}

}
