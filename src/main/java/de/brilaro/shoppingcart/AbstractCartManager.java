package de.brilaro.shoppingcart;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of a cart manager. Subclasses resolve orders into parts and prices
 * ({@link #createCartWithParts}, {@link #createCartWithCalculation}) and check orders
 * ({@link #scrubForCalculation}, {@link #scrub}).
 */
public abstract class AbstractCartManager implements CartManager {

	/**
	 * A cart that could not be resolved or priced.
	 */
	public static class ConversionException extends Exception {
		public ConversionException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * An order that does not pass the checks.
	 */
	public static class ValidationException extends Exception {
		private final Order mOrder;

		public ValidationException(Order order) {
			super("invalid order " + order);
			mOrder = order;
		}

		public ValidationException(String message, Throwable cause, Order order) {
			super(message, cause);
			mOrder = order;
		}

		public Order getOrder() {
			return mOrder;
		}
	}

	private final Cart mCart;
	private final AtomicInteger mNextId = new AtomicInteger();

	protected AbstractCartManager(Cart cart) {
		mCart = cart;
	}

	@Override
	public Cart getCart() {
		return mCart;
	}

	/**
	 * A new id for a part.
	 */
	protected int getNextId() {
		return mNextId.getAndIncrement();
	}

	@Override
	public void remove(Order order) {
		mCart.getOrders().remove(order);
	}

	@Override
	public void resetCart() {
		clearAndReset(mCart);
	}

	/**
	 * The orders that cannot be calculated, with the reason.
	 */
	public List<CartScrubResult> scrubForCalculation() {
		List<CartScrubResult> res = new ArrayList<>();
		for (Order o : new ArrayList<>(mCart.getOrders())) {
			CartScrubResult r = scrubForCalculation(o);
			if (r != null) {
				res.add(r);
			}
		}
		return res;
	}

	/**
	 * Checks every order.
	 */
	public void validate() throws ValidationException {
		for (Order o : new ArrayList<>(mCart.getOrders())) {
			scrub(o);
		}
	}

	public CartOrderpartsCalculations calculate() throws ConversionException {
		return createCartWithCalculation(mCart);
	}

	/**
	 * @return null if the order can be calculated
	 */
	protected abstract CartScrubResult scrubForCalculation(Order order);

	protected abstract void scrub(Order order) throws ValidationException;

	protected abstract CartOrderparts createCartWithParts(Cart cart) throws ConversionException;

	protected abstract CartOrderpartsCalculations createCartWithCalculation(Cart cart) throws ConversionException;

	/**
	 * Empties the cart and gives it fresh properties.
	 */
	protected abstract void clearAndReset(Cart cart);
}
