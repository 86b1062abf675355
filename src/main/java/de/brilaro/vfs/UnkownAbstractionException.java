package de.brilaro.vfs;

/**
 * An object was asked for an abstraction (operation) it does not offer.
 */
public class UnkownAbstractionException extends Exception {
	public UnkownAbstractionException(Object source, Class<?> abstraction) {
		super(source + " does not offer " + (abstraction == null ? null : abstraction.getName()));
	}
}
