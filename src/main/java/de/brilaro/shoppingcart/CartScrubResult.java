/*
 * Pairs an order that cannot be calculated with one of three reasons and the names of the projects
 * involved.
 */
package de.brilaro.shoppingcart;

/**
 * Why an order of a cart cannot be calculated.
 */
public class CartScrubResult {

	public enum CartProjectState {
		ProjectRemoved, ProjectDamaged, ArticleMissing
	}

	private final Order mOrder;
	private final CartProjectState mState;
	private final String[] mProjectNames;

	/**
	 * The project names may be left out, which gives an empty array. An array passed in is stored,
	 * not copied.
	 */
	public CartScrubResult(Order order, CartProjectState state, String... projectNames) {
		mOrder = order;
		mState = state;
		mProjectNames = projectNames;
	}

	public Order getOrder() {
		return mOrder;
	}

	public CartProjectState getState() {
		return mState;
	}

	public String[] getProjectNames() {
		return mProjectNames;
	}
}
