/*
 * Unchecked, so callers need not declare it; ObjectProperty.set raises it when an interceptor
 * rejects a value.
 */
package de.brilaro.property;

public class OutOfRangeException extends RuntimeException {
	public OutOfRangeException() {
		super();
	}

	public OutOfRangeException(final String detailMessage) {
		super(detailMessage);
	}

	public OutOfRangeException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public OutOfRangeException(final Throwable throwable) {
		super(throwable);
	}
}
