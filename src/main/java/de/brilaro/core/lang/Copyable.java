package de.brilaro.core.lang;

/**
 * A value that makes a copy of itself.
 */
public interface Copyable<T> {
	T copy();
}
