/*
 * Marks a missing entry at a service; each constructor passes its message and cause on to
 * ServiceException unchanged.
 */
package de.brilaro.vfs.scaff.exceptions;

/**
 * The service has no such entry.
 */
public class ResourceNotFoundException extends ServiceException {
	public ResourceNotFoundException(String message) {
		super(message);
	}

	public ResourceNotFoundException(Throwable cause) {
		super(cause);
	}

	public ResourceNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
