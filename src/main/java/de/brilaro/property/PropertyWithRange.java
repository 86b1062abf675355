package de.brilaro.property;

/**
 * A property with a range of allowed values and a default value.
 */
public interface PropertyWithRange<T> extends PropertyRead<T> {
	Range getRange();

	T getDefaultValue();
}
