/*
 * Holds two values that never change after construction; equality and hash are taken from both
 * values, and either may be null.
 */
package de.brilaro.core.lang;

/**
 * Two values.
 */
public class Pair<A, B> {
	private final A mFirst;
	private final B mSecond;

	public Pair(A first, B second) {
		mFirst = first;
		mSecond = second;
	}

	public static <A, B> Pair<A, B> of(A first, B second) {
		return new Pair<>(first, second);
	}

	public A getFirst() {
		return mFirst;
	}

	public B getSecond() {
		return mSecond;
	}

	@Override
	public boolean equals(Object o) {
		// Also false for null; type arguments are not compared.
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(mFirst, p.mFirst) && Objects.equals(mSecond, p.mSecond);
	}

	@Override
	public int hashCode() {
		// Consistent with equals, nulls included.
		return java.util.Objects.hash(mFirst, mSecond);
	}

	@Override
	public String toString() {
		return "(" + mFirst + ", " + mSecond + ")";
	}
}
