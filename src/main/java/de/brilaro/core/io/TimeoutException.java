package de.brilaro.core.io;

import java.io.IOException;

/**
 * A read or write that did not finish in time.
 */
public class TimeoutException extends IOException {
	public TimeoutException(String message) {
		super(message);
	}

	public TimeoutException(Throwable cause) {
		super(cause);
	}
}
