package de.brilaro.core.lang;

/**
 * The {@link std.RefObject} under its older name.
 */
public class RefObject<T> extends std.RefObject<T> {
	public RefObject() {
	}

	public RefObject(T value) {
		super(value);
	}
}
