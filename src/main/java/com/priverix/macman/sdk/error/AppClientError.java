package com.priverix.macman.sdk.error;

/**
 * @see {@link AppClientErrorHandler}
 *
 */
public abstract class AppClientError {
	
	/**
	 * Each concrete error reports one of these, so callers can switch on it before casting.
	 */
	public enum TYPE {SYSTEM, SERVER, AUTHENTICATION}

	/**
	 * return a general indication of the type of error that this is 
	 * @return TYPE
	 */
	public abstract TYPE getType();
	
	// protected so that only subclasses can instantiate
	protected AppClientError() {}
}
