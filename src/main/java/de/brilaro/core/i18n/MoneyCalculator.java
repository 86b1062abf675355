package de.brilaro.core.i18n;

/**
 * datastructure remains immutable
 */
public final class MoneyCalculator {

	/**
	 * multiplies the given amount {@literal mul}
	 * 
	 * @param money
	 * @param mul
	 * 
	 */
	public static Money mul(Money money, int mul) {
		// The currency and subunit are taken from the input and only the value is scaled.
		return Money.moneyOf(money.currency, money.subunit, money.value * mul);
	}

	/**
	 * adds the given amounts of money to each other
	 * 
	 * @param moneys
	 * @throws IllegalArgumentException
	 */
	public static Money add(Money... moneys) {
		// With no element there is no currency or subunit to take the result from, so null and
		// empty input are rejected.
		if (moneys == null || moneys.length == 0) {
			throw new IllegalArgumentException("you have to provide at least a single money value");
		}
		// The sum is accumulated in a long.
		long value = 0;
		Money lastMoney = null;
		for (Money money : moneys) {
			if (lastMoney != null) {
				// Each element is compared with the previous one, so all elements must share
				// currency and subunit. One mismatch anywhere rejects the whole call.
				if (lastMoney.subunit != money.subunit || lastMoney.currency != money.currency) {
					throw new IllegalArgumentException("currencies and its unit must be equal");
				}
			}
			value += money.getValue();
			lastMoney = money;
		}
		return Money.moneyOf(lastMoney.getCurrency(), lastMoney.getSubunit(), value);
	}

	/**
	 * subtracts {@literal moneys} from {@literal subLeft}
	 * 
	 * @param subLeft
	 * @param moneys
	 * @return the difference in the currency and subunit of {@literal subLeft}
	 */
	public static Money subtract(Money subLeft, Money... moneys) {
		// At least one subtrahend is required, so subLeft alone is rejected.
		if (moneys == null || moneys.length == 0) {
			throw new IllegalArgumentException("you have to provide at least a single money value");
		}
		long value = subLeft.getValue();
		for (Money money : moneys) {
			// Every subtrahend must match subLeft in both currency and subunit.
			if (subLeft.subunit != money.subunit || subLeft.currency != money.currency) {
				throw new IllegalArgumentException("currencies and its unit must be equal");
			}
			value -= money.getValue();
		}
		return Money.moneyOf(subLeft.getCurrency(), subLeft.getSubunit(), value);
	}

	/**
	 * interprets {@literal amount} in the given {@literal currency} and assumes that it's
	 * not in its subunit (i.e. {@linkplain CurrencySubunit#NONE}) and converts it to
	 * {@linkplain CurrencySubunit#CENT}
	 * 
	 * @param currency
	 * @param amount
	 * @return money in the given currency of type {@linkplain CurrencySubunit#CENT}
	 */
	public static Money interpretAs(CurrencyCode currency, double amount) {
		return interpretAs(currency, CurrencySubunit.NONE, CurrencySubunit.CENT, amount);
	}

	/**
	 * takes a amount of {@literal src} and converts it to {@literal destSub}, rounded commercially.
	 * 
	 * @param dest
	 * @param src
	 * @param destSub
	 * @param amount
	 * @return money in the given currency of type {@literal destSub}
	 */
	public static Money interpretAs(CurrencyCode dest, CurrencySubunit src, CurrencySubunit destSub, double amount) {
		double value = amount / src.getDivisor() * destSub.getDivisor();
		return roundCommercially(dest, destSub, value);
	}

	/**
	 * rounds a double to a whole value, fractions from .5 on are rounded away from zero
	 * 
	 * @param currency
	 * @param destSub
	 * @param value
	 */
	public static Money roundCommercially(CurrencyCode currency, CurrencySubunit destSub, double value) {
		// Only the first decimal digit decides the rounding, and later digits are dropped. For
		// example 2.49 gives 24, last digit 4, so 2. And 2.5 gives 25, last digit 5, so 3.
		long intermediate = (long) (value * 10);
		// The % of a negative long is negative in Java, e.g. -25 % 10 = -5, hence abs.
		int lastDigit = Math.abs((int) (intermediate % 10l));
		if (intermediate >= 0) {
			if (lastDigit >= 5) {
				return Money.moneyOf(currency, destSub, intermediate / 10l + 1);
			} else {
				return Money.moneyOf(currency, destSub, intermediate / 10l);
			}
		} else { // <0
			// Long division truncates toward zero, so subtracting 1 moves away from zero. For
			// example -25 / 10 = -2, which becomes -3.
			if (lastDigit >= 5) {
				return Money.moneyOf(currency, destSub, intermediate / 10l - 1);
			} else {
				return Money.moneyOf(currency, destSub, intermediate / 10l);
			}
		}
	}

	/**
	 * as {@linkplain #roundCommercially(CurrencyCode, CurrencySubunit, double)} with {@linkplain CurrencySubunit#CENT}
	 * 
	 * @param currency
	 * @param value
	 */
	public static Money roundCommercially(CurrencyCode currency, double value) {
		return roundCommercially(currency, CurrencySubunit.CENT, value);
	}

	/**
	 * computes {@code percent}-% from {@code value}, rounded commercially
	 * 
	 * @param value
	 * @param percent
	 */
	public static Money percentOf(Money value, double percent) {
		// For example value 1999 and percent 7 give 139.93, which rounds to 140 in the same
		// currency and subunit.
		double perc = percent / 100.;
		double multiplied = value.getValue() * perc;
		return roundCommercially(value.getCurrency(), value.getSubunit(), multiplied);
	}
}
