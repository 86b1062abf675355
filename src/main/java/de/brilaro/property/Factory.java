/*
 * A single no-argument method that supplies an object on demand.
 */
package de.brilaro.property;

public interface Factory {
	Object createObject();
}
