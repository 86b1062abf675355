package de.brilaro.core.lang;

/**
 * Thrown by a path that has no implementation.
 */
public class NotYetImplementedException extends RuntimeException {
	public NotYetImplementedException() {
	}

	public NotYetImplementedException(String message) {
		super(message);
	}
}
