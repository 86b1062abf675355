package de.brilaro.shoppingcart;

import java.util.List;

import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;

/**
 * The costs of one shipping group (the orders shipped together).
 */
public class ShippingGroupCosts {
	private final List<CostAggregated> mCosts;
	private final CurrencyCode mCurrency;

	public ShippingGroupCosts(List<CostAggregated> costs, CurrencyCode currency) {
		mCosts = costs;
		mCurrency = currency;
	}

	/**
	 * The cost of the type; zero if there is none of it.
	 */
	public Cost getCost(CostType type) {
		return CartOrderpartsCalculations.find(mCosts, type, mCurrency);
	}

	static Money zero(CurrencyCode currency) {
		return Money.moneyOf(currency, 0);
	}
}
