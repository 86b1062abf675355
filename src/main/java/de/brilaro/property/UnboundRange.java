/*
 * A range that accepts any value, null included, shown as [*].
 */
package de.brilaro.property;

/**
 * Takes every value.
 */
public class UnboundRange implements Range {
	@Override
	public boolean inRange(Object value) {
		return true;
	}

	@Override
	public String toString() {
		return "[*]";
	}
}
