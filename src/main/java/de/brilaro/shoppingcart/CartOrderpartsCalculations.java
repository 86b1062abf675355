package de.brilaro.shoppingcart;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;

/**
 * A calculated cart: the priced orders, the costs of the cart and of each shipping group, the
 * coupons by shipping group and the shipping times.
 */
public class CartOrderpartsCalculations {
	private final List<OrderWithPartsCalculation> mOrders;
	private final TypedMap mProperties;
	private final List<CostAggregated> mCosts;
	private final Cart mOriginal;
	private final Map<String, String> mShippingTimes;
	private final Map<String, String> mGroupOfContent;
	private final Map<String, ShippingGroupCosts> mGroupCosts;
	private final Map<Integer, List<Coupon>> mCoupons;
	private final int mTotalQuantity;
	private boolean mRiskyCart;

	/**
	 * @param shippingTimes   the shipping time text by shipping group id
	 * @param groupOfContent  the shipping group id by order content id
	 * @param groupCosts      the costs by shipping group id
	 * @param couponsByGroup  the coupons by shipping group id
	 */
	public CartOrderpartsCalculations(List<OrderWithPartsCalculation> orders, TypedMap properties, List<CostAggregated> costs,
									  Cart original, Map<String, String> shippingTimes, Map<String, String> groupOfContent,
									  Map<String, ShippingGroupCosts> groupCosts, Map<Integer, List<Coupon>> couponsByGroup, int totalQuantity) {
		mOrders = orders;
		mProperties = properties;
		mCosts = costs;
		mOriginal = original;
		mShippingTimes = shippingTimes;
		mGroupOfContent = groupOfContent;
		mGroupCosts = groupCosts;
		mCoupons = couponsByGroup;
		mTotalQuantity = totalQuantity;
	}

	public List<OrderWithPartsCalculation> getOrders() {
		return mOrders;
	}

	public TypedMap getProperties() {
		return mProperties;
	}

	public Cart getOriginalCart() {
		return mOriginal;
	}

	/**
	 * The cart's cost of the type; zero if there is none of it.
	 */
	public Cost getCost(CostType type) {
		return find(mCosts, type, currency());
	}

	private CurrencyCode currency() {
		return mCosts.isEmpty() ? CurrencyCode.EUR : mCosts.get(0).getGross().getCurrency();
	}

	static Cost find(List<CostAggregated> costs, CostType type, CurrencyCode currency) {
		for (CostAggregated c : costs) {
			if (c.getType() == type) {
				return c;
			}
		}
		Money zero = ShippingGroupCosts.zero(currency);
		return new CostAggregated(new Cost(zero, zero), type);
	}

	/**
	 * The shipping group id of the order's content, or null.
	 */
	public String getShippingGroupOfContent(String contentId) {
		return mGroupOfContent.get(contentId);
	}

	/**
	 * The costs of the shipping group, or null.
	 */
	public ShippingGroupCosts getShippingGroupCosts(String shippingGroup) {
		return mGroupCosts.get(shippingGroup);
	}

	/**
	 * The shipping time text by shipping group id.
	 */
	public Map<String, String> getShippingTimes() {
		return mShippingTimes;
	}

	/**
	 * The codes of all coupons, each once.
	 */
	public Set<String> getAllCouponCodes() {
		Set<String> codes = new LinkedHashSet<>();
		for (List<Coupon> l : mCoupons.values()) {
			for (Coupon c : l) {
				codes.add(c.getCode());
			}
		}
		return codes;
	}

	/**
	 * What the coupon saves over all shipping groups (gross).
	 */
	public Money getAggregatedGrossForCouponCode(String code) {
		List<Money> values = new ArrayList<>();
		for (List<Coupon> l : mCoupons.values()) {
			for (Coupon c : l) {
				if (c.getCode().equals(code)) {
					values.add(c.getCost().getGross());
				}
			}
		}
		return values.isEmpty() ? ShippingGroupCosts.zero(currency()) : Money.moneyOf(values.get(0).getCurrency(), values.get(0).getSubunit(), sum(values));
	}

	private static long sum(List<Money> values) {
		long s = 0;
		for (Money m : values) {
			s += m.getValue();
		}
		return s;
	}

	public int getTotalQuantity() {
		return mTotalQuantity;
	}

	/**
	 * Whether the service considers the cart risky (e.g. for payment by bill).
	 */
	public boolean isRiskyCart() {
		return mRiskyCart;
	}

	public void setRiskyCart(boolean riskyCart) {
		mRiskyCart = riskyCart;
	}
}
