package de.brilaro.shoppingcart;

/**
 * Keeps a cart.
 */
public interface CartManager {
	Cart getCart();

	void remove(Order order);

	/**
	 * Empties the cart and gives it fresh properties.
	 */
	void resetCart();

	/**
	 * Gives the cart fresh properties.
	 */
	void resetProperties();
}
