package de.brilaro.core.i18n;

/**
 * The unit an amount of {@link Money} is counted in: whole currency units or hundredths.
 */
public enum CurrencySubunit {
	NONE(1), CENT(100);

	private final int mDivisor;

	CurrencySubunit(int divisor) {
		mDivisor = divisor;
	}

	/**
	 * How many of this unit make one whole currency unit.
	 */
	public int getDivisor() {
		return mDivisor;
	}
}
