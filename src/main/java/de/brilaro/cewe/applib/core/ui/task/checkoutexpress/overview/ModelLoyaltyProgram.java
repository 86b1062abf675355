package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import de.brilaro.cewe.xtci.model.LoyaltyPartner;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;

import java.util.ArrayList;
import java.util.List;

/**
 * The loyalty programs that the checkout offers and the user's membership data, if entered.
 */
public class ModelLoyaltyProgram {

    private final List<LoyaltyPartner> mSupportedLoyaltyPartners;
    private final LoyaltyPartnerData mLoyaltyPartnerData;

    public ModelLoyaltyProgram(List<LoyaltyPartner> supportedLoyaltyPartners, LoyaltyPartnerData loyaltyPartnerData) {
        mSupportedLoyaltyPartners = new ArrayList<>(supportedLoyaltyPartners);
        mLoyaltyPartnerData = loyaltyPartnerData;
    }

    public List<LoyaltyPartner> getSupportedLoyaltyPartners() {
        return mSupportedLoyaltyPartners;
    }

    /**
     * Null while the user has entered no membership.
     */
    public LoyaltyPartnerData getLoyaltyPartnerData() {
        return mLoyaltyPartnerData;
    }
}
