package de.brilaro.core.lang;

/**
 * A mutable boolean, for lambdas and out-parameters.
 */
public class RefBoolean {
	public boolean value;

	public RefBoolean() {
	}

	public RefBoolean(boolean value) {
		this.value = value;
	}

	public boolean get() {
		return value;
	}

	public void set(boolean value) {
		this.value = value;
	}
}
