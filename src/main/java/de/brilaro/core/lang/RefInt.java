package de.brilaro.core.lang;

/**
 * A {@link std.RefInt} that can also be counted up.
 */
public class RefInt extends std.RefInt {
	public RefInt() {
		super(0);
	}

	public RefInt(int value) {
		super(value);
	}

	public void inc() {
		value = value + 1;
	}

	public void add(int delta) {
		value = value + delta;
	}
}
