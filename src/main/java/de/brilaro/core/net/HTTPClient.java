package de.brilaro.core.net;

import de.brilaro.httpclient.HTTPRequestBuilder;

/**
 * Process wide settings of the HTTP client (see {@link HTTPRequestBuilder}).
 */
public final class HTTPClient {
	private HTTPClient() {
	}

	/**
	 * Timeouts in milliseconds for requests prepared from now on; -1 means none.
	 */
	public static void setDefaultTimeouts(long connection, long readWrite) {
		HTTPRequestBuilder.setDefaultTimeouts(connection, readWrite);
	}
}
