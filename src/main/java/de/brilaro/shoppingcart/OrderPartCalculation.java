package de.brilaro.shoppingcart;

/**
 * A part of an order with its single price.
 */
public class OrderPartCalculation {
	private final OrderPart mPart;
	private final Cost mCost;
	private final boolean mHasSubParts;

	public OrderPartCalculation(OrderPart part, Cost cost) {
		this(part, cost, false);
	}

	/**
	 * @param hasSubParts whether parts (options) follow that belong to this one
	 */
	public OrderPartCalculation(OrderPart part, Cost cost, boolean hasSubParts) {
		mPart = part;
		mCost = cost;
		mHasSubParts = hasSubParts;
	}

	public OrderPart getPart() {
		return mPart;
	}

	public String getContentId() {
		return mPart.getContentId();
	}

	public int getQuantity() {
		return mPart.getQuantity();
	}

	/**
	 * The price of one piece.
	 */
	public Cost getCost() {
		return mCost;
	}

	public boolean hasSubParts() {
		return mHasSubParts;
	}
}
