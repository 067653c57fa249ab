/*
 * Outer shape of a server error body, wrapping ErrorDetail.
 */
package com.priverix.macman.sdk.impl.error;

class ServerFromError {
	public ErrorDetail error;
	
}
