/*
 * Carries display data for one photo pack in the cart: article name and id, shipping group, unit
 * counts and two money amounts, all set and read through plain accessors.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;

public class ModelPhotopack {
	private String mArtName;
	private Money mSavedMoney;
	private Money mNormalSinglePrice;
	/**
	 * Defaults to an empty string, so getShippingGroup returns non-null until a caller passes null
	 * to the setter.
	 */
	private String mShippingGroup = "";
	private int mArtId;
	private int mAmountBeforeOrdering;
	private int mUsedUnitsOfPhotopack;

	/**
	 * Both money fields start at zero in the given currency, so readers get a usable amount, not
	 * null, before the setters run.
	 */
	public ModelPhotopack(CurrencyCode currencyCode) {
		mSavedMoney = Money.moneyOf(currencyCode,0L);
		mNormalSinglePrice = Money.moneyOf(currencyCode,0L);
	}


	public String getArtName() {
		return mArtName;
	}

	public void setArtName(String pArtName) {
		mArtName = pArtName;
	}

	public int getAmountBeforeOrdering() {
		return mAmountBeforeOrdering;
	}

	public void setAmountBeforeOrdering(int pAmountBeforeOrdering) {
		mAmountBeforeOrdering = pAmountBeforeOrdering;
	}

	public int getUsedUnitsOfPhotopack() {
		return mUsedUnitsOfPhotopack;
	}

	public void setUsedUnitsOfPhotopack(int pUsedUnitsOfPhotopack) {
		mUsedUnitsOfPhotopack = pUsedUnitsOfPhotopack;
	}


	public int getArtId() {
		return mArtId;
	}

	public void setArtId(int pArtId) {
		mArtId = pArtId;
	}

	public Money getSavedMoney() {
		return mSavedMoney;
	}

	public void setSavedMoney(Money pSavedMoney) {
		mSavedMoney = pSavedMoney;
	}

	public String getShippingGroup() {
		return mShippingGroup;
	}

	public void setShippingGroup(String pShippingGroup) {
		mShippingGroup = pShippingGroup;
	}

	public Money getNormalSinglePrice() {
		return mNormalSinglePrice;
	}

	public void setNormalSinglePrice(Money pNormalSinglePrice) {
		mNormalSinglePrice = pNormalSinglePrice;
	}
}
