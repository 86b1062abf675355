/*
 * Pairs an order with its priced parts and the articles paid from credits. getTotal recomputes the
 * sum from the part list on every call, so it reflects later changes to that list.
 */
package de.brilaro.shoppingcart;

import java.util.List;

import de.brilaro.core.i18n.Money;

/**
 * An order with the prices of its parts.
 */
public class OrderWithPartsCalculation {
	private final Order mOrder;
	private final List<OrderPartCalculation> mParts;
	private final List<ArticlePaidFromCredit> mPaidFromCredits;

	public OrderWithPartsCalculation(Order order, List<OrderPartCalculation> parts, List<ArticlePaidFromCredit> paidFromCredits) {
		mOrder = order;
		mParts = parts;
		mPaidFromCredits = paidFromCredits;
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

	public List<OrderPartCalculation> getParts() {
		return mParts;
	}

	public List<ArticlePaidFromCredit> getArticlesPaidFromCredits() {
		return mPaidFromCredits;
	}

	/**
	 * The sum of the parts: single price times quantity, gross and net.
	 */
	public Cost getTotal() {
		// Null means no part has been seen yet, so the first part's amounts start the sums and
		// their currency carries through.
		Money gross = null;
		Money net = null;
		for (OrderPartCalculation p : mParts) {
			Money g = p.getCost().getGross().mul(p.getQuantity());
			Money n = p.getCost().getNet().mul(p.getQuantity());
			gross = gross == null ? g : gross.add(g);
			net = net == null ? n : net.add(n);
		}
		// An empty part list leaves both sums null and fails here. Example: parts priced 2.50 x 2
		// and 1.00 x 3 give a gross of 5.00 + 3.00 = 8.00.
		if (gross == null) {
			throw new IllegalStateException("an order without parts has no total: " + mOrder);
		}
		return new Cost(gross, net);
	}
}
