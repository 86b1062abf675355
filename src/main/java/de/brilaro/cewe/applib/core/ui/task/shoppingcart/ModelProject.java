package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.graphics.Bitmap;

import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.Order;

import std.datasource.DTO;

/**
 * One project in the cart as the cart screens show it: what it is, how many, its texts, preview and price.
 */
public class ModelProject {
	/**
	 * The largest count of one project in the cart (two digits in the amount view).
	 */
	public static final int MAX_QUANTITY = 99;
	private String mProjectId;
	private DTO mProjectSummary;
	private String mShippingGroup;
	private Bitmap mPreview;
	private int mQuantity;
	private Order mCartOrder;
	private PhotoworldProjectType mType;
	private boolean mQuantityAllowed;
	private String mDescription;
	private String mTitle;
	private String mTotalPrice;
	private Money mTotalPriceMoney;

	public String getProjectId() {
		return mProjectId;
	}

	public void setProjectId(String pProjectId) {
		mProjectId = pProjectId;
	}

	public DTO getProjectSummary() {
		return mProjectSummary;
	}

	public void setProjectSummary(DTO pProjectSummary) {
		mProjectSummary = pProjectSummary;
	}

	public String getShippingGroup() {
		return mShippingGroup;
	}

	public void setShippingGroup(String pShippingGroup) {
		mShippingGroup = pShippingGroup;
	}

	public Bitmap getPreview() {
		return mPreview;
	}

	public void setPreview(Bitmap pPreview) {
		mPreview = pPreview;
	}

	public int getQuantity() {
		return mQuantity;
	}

	public void setQuantity(int pQuantity) {
		mQuantity = pQuantity;
	}

	public void setCartOrder(Order pCartOrder) {
		mCartOrder = pCartOrder;
	}

	public PhotoworldProjectType getType() {
		return mType;
	}

	public void setType(PhotoworldProjectType pType) {
		mType = pType;
	}

	public boolean isQuantityAllowed() {
		return mQuantityAllowed;
	}

	public void setQuantityAllowed(boolean pQuantityAllowed) {
		mQuantityAllowed = pQuantityAllowed;
	}

	/**
	 * The smallest count the order can be set to: 1, or the ordered count when it cannot be changed.
	 */
	public int getMinimumQuantity() {
		return mQuantityAllowed ? 1 : mQuantity;
	}

	/**
	 * The largest count the order can be set to: MAX_QUANTITY, or the ordered count when it cannot
	 * be changed.
	 */
	public int getMaximumQuantity() {
		return mQuantityAllowed ? MAX_QUANTITY : mQuantity;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String pDescription) {
		mDescription = pDescription;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String pTitle) {
		mTitle = pTitle;
	}

	public String getTotalPrice() {
		return mTotalPrice;
	}

	public void setTotalPrice(String pTotalPrice) {
		mTotalPrice = pTotalPrice;
	}

	public Money getTotalPriceMoney() {
		return mTotalPriceMoney;
	}

	public void setTotalPriceMoney(Money pTotalPriceMoney) {
		mTotalPriceMoney = pTotalPriceMoney;
	}
}
