/*
 * Checked base of the service failures; its constructors hand message and cause on to Exception
 * unchanged.
 */
package de.brilaro.vfs.scaff.exceptions;

/**
 * A failure reported by a service.
 */
public class ServiceException extends Exception {
	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
