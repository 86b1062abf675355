/*
 * Converts a Money amount into another currency by multiplying its value with a fixed per-currency
 * factor, and euro is the only target currency handled. convertMoneyToEuro only delegates to
 * convertCurrency with EUR. convertCurrency returns the input unchanged when source and target
 * match; otherwise it picks the factor by source currency and builds a new Money from the product.
 */
package de.brilaro.core.i18n;

import de.brilaro.core.lang.NotYetImplementedException;

public class CurrencyConverter {

	/**
	 * Each constant is how many euro one unit of the named currency gives; the values are fixed at
	 * compile time and only read by convertCurrency.
	 */
	private static final double BRAZILIAN_REAL_TO_EURO = 0.309395905;

	private static final double BRITAIN_POUND_TO_EURO = 1.39116632;

	private static final double CAD_DOLLAR_TO_EURO = 0.719;

	private static final double CROATIC_KUNA_TO_EURO = 0.131469473;

	private static final double CZECH_KRONE_TO_EURO = 0.0364435243;

	private static final double DANISH_KRONE_TO_EURO = 0.134041868;

	private static final double HUNGARIAN_FORINT_TO_EURO = 0.00332827237;

	private static final double NORWEGIAN_KRONE_TO_EURO = 0.117952611;

	private static final double POLISH_ZLOTY_TO_EURO = 0.249596503;

	private static final double ROMANIAN_LEU_TO_EURO = 0.226410858;

	private static final double SERBIC_DINAR_TO_EURO = 0.00827944988;

	private static final double SWEDISH_KRONE_TO_EURO = 0.106920635;

	private static final double SWISS_FRANC_TO_EURO = 0.964811594;

	private static final double TURKISH_LIRA_TO_EURO = 0.340125144;

	private static final double US_DOLLAR_TO_EURO = 0.9614;

	public static Money convertMoneyToEuro(Money money) {
		return convertCurrency(money, CurrencyCode.EUR);
	}

	public static Money convertCurrency(Money money, CurrencyCode convertInto) {
		// The currencies are enum constants, so an identity comparison is enough; the same Money
		// instance is returned, including for EUR to EUR.
		if (money.currency == convertInto) {
			return money;
		}
		switch (convertInto) {
		case EUR: {
			int progressionVal;
			switch (money.currency) {
			case BRL: {
				// The product is cast to int, which drops the fraction toward zero instead of
				// rounding: a value of 1000 in BRL gives 309.395905, stored as 309, and -1000
				// gives -309.
				progressionVal = (int) (money.getValue() * BRAZILIAN_REAL_TO_EURO);
				break;
			}
			case DKK: {
				progressionVal = (int) (money.getValue() * DANISH_KRONE_TO_EURO);
				break;
			}
			case HRK: {
				progressionVal = (int) (money.getValue() * CROATIC_KUNA_TO_EURO);
				break;
			}
			case RSD: {
				progressionVal = (int) (money.getValue() * SERBIC_DINAR_TO_EURO);
				break;
			}
			case NOK: {
				progressionVal = (int) (money.getValue() * NORWEGIAN_KRONE_TO_EURO);
				break;
			}
			case CHF: {
				progressionVal = (int) (money.getValue() * SWISS_FRANC_TO_EURO);
				break;
			}
			case TRY: {
				progressionVal = (int) (money.getValue() * TURKISH_LIRA_TO_EURO);
				break;
			}
			case SEK: {
				progressionVal = (int) (money.getValue() * SWEDISH_KRONE_TO_EURO);
				break;
			}
			case PLN: {
				progressionVal = (int) (money.getValue() * POLISH_ZLOTY_TO_EURO);
				break;
			}
			case CAD: {
				progressionVal = (int) (money.getValue() * CAD_DOLLAR_TO_EURO);
				break;
			}
			case USD: {
				progressionVal = (int) (money.getValue() * US_DOLLAR_TO_EURO);
				break;
			}
			case CZK: {
				progressionVal = (int) (money.getValue() * CZECH_KRONE_TO_EURO);
				break;
			}
			case HUF: {
				progressionVal = (int) (money.getValue() * HUNGARIAN_FORINT_TO_EURO);
				break;
			}
			case RON: {
				progressionVal = (int) (money.getValue() * ROMANIAN_LEU_TO_EURO);
				break;
			}
			case GBP: {
				progressionVal = (int) (money.getValue() * BRITAIN_POUND_TO_EURO);
				break;
			}
			// Any source currency not listed above ends here with NotYetImplementedException; EUR
			// never reaches this point because it returned earlier.
			default: {
				throw new NotYetImplementedException("conversion from " + money.currency + " to EUR supported");
			}
			}
			// This uses the two-argument moneyOf, so the input's subunit is not passed on to the
			// result.
			return Money.moneyOf(convertInto, progressionVal);
		}
		// Any target other than EUR is rejected before the source currency is looked at.
		default: {
			throw new NotYetImplementedException("only conversion to " + CurrencyCode.EUR + " is implemented yet");
		}
		}
	}
}
