/*
 * Fails with an AssertionFailedError, an Error rather than an exception, when the condition passed
 * to assertTrue is false.
 */
package de.brilaro.core.lang;

/**
 * Checks of conditions that must hold.
 */
public final class Assert {
	private Assert() {
	}

	public static void assertTrue(boolean condition) {
		if (!condition) {
			throw new AssertionFailedError("assertion failed");
		}
	}

	public static class AssertionFailedError extends Error {
		public AssertionFailedError(String message) {
			super(message);
		}
	}
}
