package de.brilaro.shoppingcart;

/**
 * Articles of an order paid from a credit (e.g. a photo pack) instead of money.
 */
public class ArticlePaidFromCredit {
	private int mArticleId;
	private int mQuantity;
	private long mNormalPrice;

	public int getArticleId() {
		return mArticleId;
	}

	public void setArticleId(int articleId) {
		mArticleId = articleId;
	}

	public int getQuantity() {
		return mQuantity;
	}

	public void setQuantity(int quantity) {
		mQuantity = quantity;
	}

	/**
	 * The single price without credit, in cents.
	 */
	public long getNormalPrice() {
		return mNormalPrice;
	}

	public void setNormalPrice(long normalPrice) {
		mNormalPrice = normalPrice;
	}
}
