package de.brilaro.httpclient;

import std.Err;

/**
 * A request that got no response: the transfer failed, timed out or was interrupted.
 */
public class HTTPErr extends Err<HTTPErr.HTTPErrType> {

	public enum HTTPErrType {
		Io, Timeout, Interrupted
	}

	public HTTPErr(HTTPErrType type, Err<?> cause) {
		super(type, cause);
	}

	public HTTPErr(HTTPErrType type, String message, Throwable cause) {
		super(type, message, cause);
	}
}
