package de.brilaro.property;

/**
 * The values a property may take.
 */
public interface Range {
	boolean inRange(Object value);
}
