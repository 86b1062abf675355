package de.brilaro.core.lang;

/**
 * An OutOfMemoryError passed on as an exception.
 */
public class OutOfMemoryRuntimeException extends RuntimeException {
	public OutOfMemoryRuntimeException() {
	}

	public OutOfMemoryRuntimeException(String message) {
		super(message);
	}

	public OutOfMemoryRuntimeException(Throwable cause) {
		super(cause);
	}
}
