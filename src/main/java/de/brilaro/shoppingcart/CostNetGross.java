package de.brilaro.shoppingcart;

import de.brilaro.core.i18n.Money;
import de.brilaro.core.i18n.MoneyCalculator;

/**
 * Costs from a gross or a net amount and the tax share (e.g. 0.19 for 19 %); the other amount is
 * rounded commercially to the amount's unit.
 */
public final class CostNetGross {
	private CostNetGross() {
	}

	public static Cost costOfGross(Money gross, double vatShare) {
		Money net = MoneyCalculator.roundCommercially(gross.getCurrency(), gross.getSubunit(), gross.getValue() / (1 + vatShare));
		return new Cost(gross, net);
	}

	public static Cost costOfNet(Money net, double vatShare) {
		Money gross = MoneyCalculator.roundCommercially(net.getCurrency(), net.getSubunit(), net.getValue() * (1 + vatShare));
		return new Cost(gross, net);
	}
}
