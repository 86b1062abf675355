package de.brilaro.property;

/**
 * A constraint on the value of a property of a parent object.
 */
public interface Predicate<P, T> {
	boolean apply(PropertiesContext context, P parent, T value);
}
