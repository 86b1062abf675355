package de.brilaro.property.range;

import de.brilaro.property.Range;

/**
 * An inclusive range between two numbers of one type.
 */
public abstract class RangeNumber<N extends Number> implements Range {
	protected final N mFrom;
	protected final N mTo;

	protected RangeNumber(N from, N to) {
		mFrom = from;
		mTo = to;
	}

}
