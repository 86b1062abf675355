/*
 * Tests money arithmetic on integer minor units, conversion to euro, commercial rounding of
 * doubles, and the errors raised for mismatched currencies or a non-euro target.
 */
package de.brilaro.core.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MoneyCalculatorTest {

	@Test
	public void pricesAreAddedAndConvertedToEuro() {
		// 1999 + 500 * 3 = 3499, all in USD cents.
		Money total = MoneyCalculator.add(Money.moneyOf(CurrencyCode.USD, 1999), MoneyCalculator.mul(Money.moneyOf(CurrencyCode.USD, 500), 3));
		assertEquals(Money.moneyOf(CurrencyCode.USD, 3499), total);
		// 3499 * 0.9614 = 3363.9 -> cut to 3363
		assertEquals(Money.moneyOf(CurrencyCode.EUR, 3363), CurrencyConverter.convertMoneyToEuro(total));
		Money eur = Money.moneyOf(CurrencyCode.EUR, 10);
		// Converting a value already in euro must hand back the very same instance, not an equal
		// copy.
		assertSame(eur, CurrencyConverter.convertMoneyToEuro(eur));
	}

	@Test
	public void roundingIsCommercialOnBothSides() {
		// 2.495 euro is expected as 250 cents, a half cent rounded up.
		assertEquals(250, MoneyCalculator.interpretAs(CurrencyCode.EUR, 2.495).getValue());
		// Half rounds away from zero for negatives too, so -2.5 gives -3 while -2.4 gives -2.
		assertEquals(-3, MoneyCalculator.roundCommercially(CurrencyCode.EUR, -2.5).getValue());
		assertEquals(-2, MoneyCalculator.roundCommercially(CurrencyCode.EUR, -2.4).getValue());
		// 7 percent of 1999 is 139.93, which rounds to 140.
		assertEquals(140, MoneyCalculator.percentOf(Money.moneyOf(CurrencyCode.EUR, 1999), 7).getValue());
	}

	@Test(expected = IllegalArgumentException.class)
	public void currenciesMustMatch() {
		MoneyCalculator.subtract(Money.moneyOf(CurrencyCode.EUR, 100), Money.moneyOf(CurrencyCode.CHF, 1));
	}

	@Test(expected = de.brilaro.core.lang.NotYetImplementedException.class)
	public void onlyEuroIsATarget() {
		CurrencyConverter.convertCurrency(Money.moneyOf(CurrencyCode.EUR, 100), CurrencyCode.USD);
	}
}
