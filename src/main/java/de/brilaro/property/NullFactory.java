/*
 * Single-instance Factory whose createObject always returns null; it is the default factory in
 * DefineObject.
 */
package de.brilaro.property;

public enum NullFactory implements Factory {
	INSTANCE;

	@Override
	public Object createObject() {
		return null;
	}
}
