/*
 * Marks a service that could not be reached; the constructors only pass message and cause to
 * ServiceException.
 */
package de.brilaro.vfs.scaff.exceptions;

/**
 * The service could not be reached.
 */
public class NetworkException extends ServiceException {
	public NetworkException(String message) {
		super(message);
	}

	public NetworkException(Throwable cause) {
		super(cause);
	}

	public NetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
