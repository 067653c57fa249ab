/*
 * One canned reply, a body stream and an HTTP status, used instead of a network response.
 */
package com.priverix.macman.sdk.impl.tasks;

import java.io.InputStream;

public class ServerStub {
	public InputStream inputStream;
	public int statusCode;

	public ServerStub(InputStream stream, int code) {
		inputStream = stream;
		statusCode = code;
	}
}
