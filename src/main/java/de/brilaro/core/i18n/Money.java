/*
 * Holds a money amount as a currency, a subunit and a long count; construction rejects a null
 * currency or subunit, and equality needs all three to match, so 100 cents and 1 whole unit
 * differ.
 */
package de.brilaro.core.i18n;

/**
 * An immutable amount of money: a whole number of {@link CurrencySubunit}s (by default cents) in
 * one currency. Arithmetic goes through {@link MoneyCalculator}.
 */
public final class Money {
	final CurrencyCode currency;
	final CurrencySubunit subunit;
	final long value;

	private Money(CurrencyCode currency, CurrencySubunit subunit, long value) {
		if (currency == null || subunit == null) {
			throw new IllegalArgumentException("currency and subunit are required");
		}
		this.currency = currency;
		this.subunit = subunit;
		this.value = value;
	}

	/**
	 * @param value in cents
	 */
	public static Money moneyOf(CurrencyCode currency, long value) {
		// This factory fixes the subunit to CENT, so moneyOf(EUR, 250) means 250 cents, i.e. 2.50
		// EUR.
		return new Money(currency, CurrencySubunit.CENT, value);
	}

	public static Money moneyOf(CurrencyCode currency, CurrencySubunit subunit, long value) {
		return new Money(currency, subunit, value);
	}

	public CurrencyCode getCurrency() {
		return currency;
	}

	public CurrencySubunit getSubunit() {
		return subunit;
	}

	/**
	 * The amount in the subunit.
	 */
	public long getValue() {
		return value;
	}

	public long longValue() {
		return value;
	}

	public int intValue() {
		// The narrowing cast keeps only the low 32 bits, so values beyond the int range wrap.
		return (int) value;
	}

	public Money add(Money other) {
		return MoneyCalculator.add(this, other);
	}

	public Money subtract(Money other) {
		return MoneyCalculator.subtract(this, other);
	}

	public Money mul(int factor) {
		return MoneyCalculator.mul(this, factor);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Money)) {
			return false;
		}
		Money m = (Money) o;
		return currency == m.currency && subunit == m.subunit && value == m.value;
	}

	@Override
	public int hashCode() {
		// Combines the same three fields that equals compares, so equal amounts get equal hashes.
		return (currency.hashCode() * 31 + subunit.hashCode()) * 31 + Long.hashCode(value);
	}

	@Override
	public String toString() {
		// E.g. 250 cents of EUR prints as "250 cent EUR"; NONE leaves out the word.
		return value + " " + (subunit == CurrencySubunit.CENT ? "cent " : "") + currency;
	}
}
