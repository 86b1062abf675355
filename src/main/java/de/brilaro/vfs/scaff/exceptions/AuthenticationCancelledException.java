/*
 * Marks a sign-in that the user cancelled, as a ServiceException whose constructors pass message
 * and cause straight up.
 */
package de.brilaro.vfs.scaff.exceptions;

/**
 * The user cancelled the sign-in.
 */
public class AuthenticationCancelledException extends ServiceException {
	public AuthenticationCancelledException(String message) {
		super(message);
	}

	public AuthenticationCancelledException(Throwable cause) {
		super(cause);
	}

	public AuthenticationCancelledException(String message, Throwable cause) {
		super(message, cause);
	}
}
