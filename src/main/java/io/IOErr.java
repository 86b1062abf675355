/*
 * Turns an IOException into an error value whose type comes from the exception's class, and keeps
 * its message and the exception as the cause.
 */
package io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import std.Err;

/**
 * An I/O failure as an error value.
 */
public class IOErr extends Err<IOErr.IOErrType> {

	public enum IOErrType {
		NotFound, Timeout, Interrupted, UnknownHost, Other
	}

	public IOErr(IOErrType type, String message, Throwable cause) {
		super(type, message, cause);
	}

	/**
	 * The error of an exception; its type follows the exception's class.
	 */
	public static IOErr fromException(IOException e) {
		IOErrType type;
		if (e instanceof FileNotFoundException) {
			type = IOErrType.NotFound;
		} else if (e instanceof SocketTimeoutException) {
			type = IOErrType.Timeout;
		} else if (e instanceof InterruptedIOException) {
			type = IOErrType.Interrupted;
		} else if (e instanceof UnknownHostException) {
			type = IOErrType.UnknownHost;
		} else {
			// Any other class, such as EOFException, falls to Other.
			type = IOErrType.Other;
		}
		return new IOErr(type, e.getMessage(), e);
	}
}
