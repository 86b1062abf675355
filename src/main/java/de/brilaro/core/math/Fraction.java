package de.brilaro.core.math;

/**
 * A fraction of two ints.
 */
public final class Fraction {
	private static final int MAX_DENOMINATOR = 100;

	private final int mNumerator;
	private final int mDenominator;

	public Fraction(int numerator, int denominator) {
		mNumerator = numerator;
		mDenominator = denominator;
	}

	/**
	 * The closest fraction with a denominator of at most 100 (continued fractions), e.g. 1.3333
	 * gives 4/3.
	 */
	public static Fraction approximateFraction(double value) {
		long p0 = 0, q0 = 1, p1 = 1, q1 = 0;
		double x = value;
		for (int i = 0; i < 64; i++) {
			long a = (long) Math.floor(x);
			long p2 = a * p1 + p0;
			long q2 = a * q1 + q0;
			if (q2 > MAX_DENOMINATOR) {
				break;
			}
			p0 = p1;
			q0 = q1;
			p1 = p2;
			q1 = q2;
			double frac = x - a;
			if (frac < 1e-9 || Math.abs((double) p1 / q1 - value) < 1e-9) {
				break;
			}
			x = 1 / frac;
		}
		return new Fraction((int) p1, (int) q1);
	}

	public int getNumerator() {
		return mNumerator;
	}

	public int getDenominator() {
		return mDenominator;
	}

	/**
	 * The value of the fraction, e.g. 4/3 gives 1.3333.
	 */
	public float floatValue() {
		return (float) mNumerator / mDenominator;
	}

	@Override
	public String toString() {
		return mNumerator + "/" + mDenominator;
	}
}
