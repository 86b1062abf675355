package de.brilaro.shoppingcart;

/**
 * A coupon code and what it saves.
 */
public class Coupon {
	private final String mCode;
	private final Cost mCost;

	public Coupon(String code, Cost cost) {
		mCode = code;
		mCost = cost;
	}

	public String getCode() {
		return mCode;
	}

	public Cost getCost() {
		return mCost;
	}
}
