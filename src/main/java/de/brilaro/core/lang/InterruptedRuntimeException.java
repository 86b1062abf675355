package de.brilaro.core.lang;

/**
 * An interruption passed on where no InterruptedException may be thrown.
 */
public class InterruptedRuntimeException extends RuntimeException {
	public InterruptedRuntimeException() {
	}

	public InterruptedRuntimeException(String message) {
		super(message);
	}

	public InterruptedRuntimeException(Throwable cause) {
		super(cause);
	}

	public InterruptedRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
