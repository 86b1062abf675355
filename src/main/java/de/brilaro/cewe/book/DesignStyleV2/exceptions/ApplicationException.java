package de.brilaro.cewe.book.DesignStyleV2.exceptions;

/**
 * A design style cannot be applied (it lacks what the page needs, or its data cannot be read).
 */
public class ApplicationException extends Exception {
	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
