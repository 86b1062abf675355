package de.brilaro.core.lang;

/**
 * Thrown by an operation that an implementation does not offer.
 */
public class OperationNotSupportedException extends RuntimeException {
	public OperationNotSupportedException() {
	}

	public OperationNotSupportedException(String message) {
		super(message);
	}
}
