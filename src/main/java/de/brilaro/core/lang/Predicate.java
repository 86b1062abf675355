package de.brilaro.core.lang;

/**
 * A test of a value.
 */
public interface Predicate<T> {
	boolean apply(T t);
}
