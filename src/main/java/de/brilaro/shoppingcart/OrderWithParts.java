/*
 * Pairs an order with the parts it was resolved into. Content id and count are read through from
 * the order, so a later setCount on the order shows here.
 */
package de.brilaro.shoppingcart;

import java.util.List;

/**
 * An order with the parts it consists of.
 */
public class OrderWithParts {
	private final Order mOrder;
	private final List<OrderPart> mParts;

	public OrderWithParts(Order order, List<OrderPart> parts) {
		mOrder = order;
		mParts = parts;
	}

	public Order getOrder() {
		return mOrder;
	}

	public String getContentId() {
		return mOrder.getContentId();
	}

	public int getCount() {
		return mOrder.getCount();
	}

	public List<OrderPart> getParts() {
		return mParts;
	}
}
