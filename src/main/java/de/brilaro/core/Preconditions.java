package de.brilaro.core;

/**
 * Argument checks.
 */
public final class Preconditions {

	private Preconditions() {
	}

	/**
	 * @throws NullPointerException if the reference is null
	 */
	public static <T> T checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return reference;
	}
}
