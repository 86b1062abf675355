package de.brilaro.shoppingcart;

/**
 * A cost of a kind (e.g. the shipping of a cart).
 */
public class CostAggregated extends Cost {
	private final CostType mType;

	public CostAggregated(Cost cost, CostType type) {
		super(cost.getGross(), cost.getNet());
		mType = type;
	}

	public CostType getType() {
		return mType;
	}
}
