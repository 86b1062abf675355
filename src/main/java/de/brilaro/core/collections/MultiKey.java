package de.brilaro.core.collections;

import java.util.Arrays;

/**
 * A map key made of several values; equal if all values are equal.
 */
public final class MultiKey {
	private final Object[] mKeys;

	public MultiKey(Object... keys) {
		mKeys = keys.clone();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MultiKey && Arrays.deepEquals(mKeys, ((MultiKey) o).mKeys);
	}

	@Override
	public int hashCode() {
		return Arrays.deepHashCode(mKeys);
	}

	@Override
	public String toString() {
		return Arrays.deepToString(mKeys);
	}
}
