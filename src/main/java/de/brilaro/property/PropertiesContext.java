package de.brilaro.property;

/**
 * The object graph a {@link Predicate} is checked in.
 */
public interface PropertiesContext {
	/**
	 * The outermost properties object.
	 */
	Object getRoot();
}
