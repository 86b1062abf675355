package de.brilaro.core.beans.property;

/**
 * The runtime Class is kept because the generic T is erased and cannot be recovered otherwise.
 */
@Deprecated
public interface PropertyTyped<T> extends ReadOnlyProperty<T> {
	/**
	 * returns the assigned type
	 */
	Class<T> getType();
}
