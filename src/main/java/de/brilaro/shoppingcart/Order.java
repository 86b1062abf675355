package de.brilaro.shoppingcart;

/**
 * One item of a cart: a content (e.g. a project id) in a count.
 */
public class Order {
	private final String mContentId;
	private int mCount;

	public Order(String contentId, int count) {
		mContentId = contentId;
		mCount = count;
	}

	public String getContentId() {
		return mContentId;
	}

	/**
	 * The id of the order within its cart; a cart holds a content only once, so it derives from
	 * the content id.
	 */
	public long getId() {
		return mContentId.hashCode();
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		mCount = count;
	}

	@Override
	public String toString() {
		return "Order(" + mContentId + " x" + mCount + ")";
	}
}
