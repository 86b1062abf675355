package de.brilaro.core.lang;

/**
 * A mutable float, for lambdas and out-parameters.
 */
public class RefFloat {
	public float value;

	public RefFloat() {
	}

	public RefFloat(float value) {
		this.value = value;
	}

	public float get() {
		return value;
	}

	public void set(float value) {
		this.value = value;
	}
}
