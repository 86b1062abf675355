package de.brilaro.core.beans.property;

@Deprecated
public interface ReadOnlyProperty<T> {
	/**
	 * Returns the owning object, for example the parent given to ObjectPropertyReadOnly.
	 */
	Object getBean();

	/**
	 * Name must match the corresponding field name
	 */
	String getName();

	T getValue();
}
