/*
 * Minimal read and write access to a single value, with no listener methods.
 */
package de.brilaro.core.beans.property;

@Deprecated
public interface WriteableValue<T> {
	T getValue();

	void setValue(T value);

}
