/*
 * Checked exception carrying a message and, optionally, an underlying cause.
 */
package std.services;

public class ServiceNotAvailableException extends Exception {

	public ServiceNotAvailableException(String message) {
		super(message);
	}

	public ServiceNotAvailableException(String message, Throwable inner) {
		super(message, inner);
	}
}
