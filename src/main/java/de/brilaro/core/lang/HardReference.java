package de.brilaro.core.lang;

/**
 * A strong reference that can be set later, e.g. from a callback.
 */
public class HardReference<T> {
	private T mValue;

	public HardReference() {
	}

	public HardReference(T value) {
		mValue = value;
	}

	public T get() {
		return mValue;
	}

	public void set(T value) {
		mValue = value;
	}
}
