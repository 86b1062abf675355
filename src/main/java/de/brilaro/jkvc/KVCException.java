package de.brilaro.jkvc;

/**
 * A key value store could not be read or written.
 */
public class KVCException extends RuntimeException {
	public KVCException(String message) {
		super(message);
	}

	public KVCException(String message, Throwable cause) {
		super(message, cause);
	}
}
