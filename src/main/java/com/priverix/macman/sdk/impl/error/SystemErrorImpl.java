/*
 * Wraps an unexpected Throwable as an AppClientError of type SYSTEM.
 */
package com.priverix.macman.sdk.impl.error;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.SystemError;

public class SystemErrorImpl extends SystemError{
	
	private Throwable throwable;
	
	public SystemErrorImpl(Throwable throwable){
		this.throwable = throwable;
	}

	@Override
	public Throwable getThrowable() {
		return throwable;
	}
	
	@Override
	@JsonIgnore(true)
	public TYPE getType() {
		return TYPE.SYSTEM;
	}
	
	@JsonIgnore(true)
	@Override
	public String toString() {
		// A null throwable gives just "SystemError: "; otherwise its localized message, which may
		// be null, is appended.
		return "SystemError: "+ (throwable!=null? throwable.getLocalizedMessage():"");
	}
	
}
