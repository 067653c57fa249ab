/*
 * Holds one helper that closes any Closeable without letting a failed close throw.
 */
package com.priverix.macman.sdk.impl.http;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

	/**
	 * Closes the stream, ignoring null and any IOException.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing to do: the stream is finished with
			}
		}
	}
}
