/*
 * Holds the result of resolving a cart into parts: each order with its parts, a property map and
 * the source cart. The constructor stores the given list and map as they are, so callers share
 * them.
 */
package de.brilaro.shoppingcart;

import java.util.List;

import de.brilaro.core.collections.TypedMap;

/**
 * A cart resolved into the parts of its orders.
 */
public class CartOrderparts {
	private final List<OrderWithParts> mOrders;
	private final TypedMap mProperties;
	/**
	 * The cart the parts were made from, so the result can be traced back to its live orders.
	 */
	private final Cart mOriginal;

	public CartOrderparts(List<OrderWithParts> orders, TypedMap properties, Cart original) {
		mOrders = orders;
		mProperties = properties;
		mOriginal = original;
	}

	public List<OrderWithParts> getOrders() {
		return mOrders;
	}

	public TypedMap getProperties() {
		return mProperties;
	}

	public Cart getOriginalCart() {
		return mOriginal;
	}
}
