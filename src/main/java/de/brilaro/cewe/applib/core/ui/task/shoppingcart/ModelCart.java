/*
 * Holds the shopping cart's state for display: the grand total, one model per project and per
 * photo pack, the delivery type, the calculated cart, coupon refunds keyed by code, and the
 * allowed shipping methods. Plain getters and setters read and write every field. They store and
 * return the same references, so a caller that changes a returned list or map changes the cart
 * itself. Only getNumberOfShippingGroups derives a value, and it does so from the calculated cart.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.OrderWithPartsCalculation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModelCart {
	private Money                        mTotal;
	private List<ModelProject>           mProjects;
	private List<ModelPhotopack>         mPhotopackModels;
	private DeliveryType                 mDeliveryType;
	private CartOrderpartsCalculations   mCalculatedCart;
	private Map<String, Money>           mCouponCodeToGross ;
	private Set<ShipmentMethod>          mAllowedShippingMethods;

	/**
	 * The collections start empty rather than null, so callers can iterate them right away. The
	 * total, delivery type, calculated cart and allowed shipping methods stay null until their
	 * setters run.
	 */
	public ModelCart() {
		mCouponCodeToGross = new HashMap<>();
		mProjects          = new ArrayList<>();
		mPhotopackModels   = new ArrayList<>();
	}

	public Money getTotal() {
		return mTotal;
	}

	public void setTotal(Money pTotal) {
		mTotal = pTotal;
	}

	public List<ModelProject> getProjects() {
		return mProjects;
	}

	public void setProjects(List<ModelProject> pProjects) {
		mProjects = pProjects;
	}

	public DeliveryType getDeliveryType() {
		return mDeliveryType;
	}

	public void setDeliveryType(DeliveryType pDeliveryType) {
		mDeliveryType = pDeliveryType;
	}

	public CartOrderpartsCalculations getCalculatedCart() {
		return mCalculatedCart;
	}

	/**
	 * Counts the distinct shipping groups among the calculated orders, using ArrayList.contains to
	 * drop duplicates by equals. With no calculated cart it returns 0. For example, orders whose
	 * contents map to groups A, A and B give 2, and a null group counts as one group of its own.
	 */
	public int getNumberOfShippingGroups() {
		List<String> involvedShippingGroups = new ArrayList<>();
		if(mCalculatedCart != null) {
			for(OrderWithPartsCalculation currentOrder: mCalculatedCart.getOrders()) {
				if(!involvedShippingGroups.contains(mCalculatedCart.getShippingGroupOfContent(currentOrder.getContentId()))) {
					involvedShippingGroups.add(mCalculatedCart.getShippingGroupOfContent(currentOrder.getContentId()));
				}
			}
		}
		return involvedShippingGroups.size();
	}

	public void setCalculatedCart(CartOrderpartsCalculations pCalculatedCart) {
		mCalculatedCart = pCalculatedCart;
	}

	public Map<String, Money> getTotalCouponRefund() {
		return mCouponCodeToGross;
	}

	public void setTotalCouponRefund(Map<String, Money> pCouponCodeToGross) {
		mCouponCodeToGross = pCouponCodeToGross;
	}

	public void setAllowedShippingMethods(Set<ShipmentMethod> pAllowedShippingMethods) {
		mAllowedShippingMethods = pAllowedShippingMethods;
	}

	public Set<ShipmentMethod> getAllowedShippingMethods() {
		return mAllowedShippingMethods;
	}

	public List<ModelPhotopack> getPhotopackModels() {
		return mPhotopackModels;
	}

	public void setPhotopackModels(List<ModelPhotopack> pPhotopackModels) {
		mPhotopackModels = pPhotopackModels;
	}
}
