package de.brilaro.shoppingcart;

/**
 * An article (or option) that an order consists of, in a quantity.
 */
public class OrderPart {
	private final int mId;
	private final String mContentId;
	private final int mQuantity;

	public OrderPart(int id, String contentId, int quantity) {
		mId = id;
		mContentId = contentId;
		mQuantity = quantity;
	}

	public int getId() {
		return mId;
	}

	public String getContentId() {
		return mContentId;
	}

	public int getQuantity() {
		return mQuantity;
	}
}
