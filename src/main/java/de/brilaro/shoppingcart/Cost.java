/*
 * Pairs a gross and a net Money in final fields. Nothing here checks that the two amounts share a
 * currency.
 */
package de.brilaro.shoppingcart;

import de.brilaro.core.i18n.Money;

/**
 * An amount with and without value added tax.
 */
public class Cost {
	private final Money mGross;
	private final Money mNet;

	public Cost(Money gross, Money net) {
		mGross = gross;
		mNet = net;
	}

	public Money getGross() {
		return mGross;
	}

	public Money getNet() {
		return mNet;
	}

	@Override
	public String toString() {
		return "Cost(gross " + mGross + ", net " + mNet + ")";
	}
}
