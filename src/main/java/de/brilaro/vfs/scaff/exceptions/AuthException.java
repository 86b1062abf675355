package de.brilaro.vfs.scaff.exceptions;

/**
 * The service refused the session; a new sign-in is needed.
 */
public class AuthException extends ServiceException {
	public AuthException(String message) {
		super(message);
	}

	public AuthException(Throwable cause) {
		super(cause);
	}

	public AuthException(String message, Throwable cause) {
		super(message, cause);
	}
}
