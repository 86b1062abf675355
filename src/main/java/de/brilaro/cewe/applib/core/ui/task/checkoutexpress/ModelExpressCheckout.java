/*
 * An immutable snapshot of what the checkout screen shows: ExpressCheckout assembles a new one on
 * each update, and its fields are final and set once in the constructor. Nested value types carry
 * the last complete settings, the login, place texts and the payment with its display texts.
 * ModelPayment.of looks up the payment's names by id in the order server's ordering details and
 * decides whether a defaulting user may select it.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelAddress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLoyaltyProgram;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PayMethod;

/**
 * Everything the checkout screen shows at one moment. ExpressCheckout builds a new one on every
 * update.
 */
public class ModelExpressCheckout {

    /**
     * Settings, allowed payments and shipping methods, recommendations and orders, as CartState
     * groups them.
     */
    private final CartState mCartState;
    private final ModelCart mModelCart;
    private final LastUsed mLastUsed;
    private final Login mLogin;
    private final ModelAddress mAddressBilling;
    private final ModelAddress mAddressShipping;
    private final ModelLocation mModelPickupPoint;
    private final ModelLocation mStoreLocation;
    private final ModelPayment mPayment;
    private final ModelLoyaltyProgram mModelLoyaltyProgram;

    /**
     * Stores the arguments as given. ExpressCheckout passes null for the loyalty program and may
     * pass null for the cart, the addresses and the payment.
     */
    public ModelExpressCheckout(CartState cartState, ModelCart modelCart, LastUsed lastUsed, Login login,
                                ModelAddress addressBilling, ModelAddress addressShipping,
                                ModelLocation pickupPoint, ModelLocation storeLocation, ModelPayment payment,
                                ModelLoyaltyProgram loyaltyProgram) {
        mCartState = cartState;
        mModelCart = modelCart;
        mLastUsed = lastUsed;
        mLogin = login;
        mAddressBilling = addressBilling;
        mAddressShipping = addressShipping;
        mModelPickupPoint = pickupPoint;
        mStoreLocation = storeLocation;
        mPayment = payment;
        mModelLoyaltyProgram = loyaltyProgram;
    }

    public CartState getCartState() {
        return mCartState;
    }

    /**
     * Null while the cart could not be calculated (e.g. before login).
     */
    public ModelCart getModelCart() {
        return mModelCart;
    }

    public LastUsed getLastUsed() {
        return mLastUsed;
    }

    /**
     * Null while nobody is logged in.
     */
    public Login getLogin() {
        return mLogin;
    }

    /**
     * Null when the user has no billing address on the server.
     */
    public ModelAddress getAddressBilling() {
        return mAddressBilling;
    }

    /**
     * Null while the goods go to the billing address.
     */
    public ModelAddress getAddressShipping() {
        return mAddressShipping;
    }

    /**
     * Its text is the settings' pickup point id, not an address.
     */
    public ModelLocation getmModelPickupPoint() {
        return mModelPickupPoint;
    }

    /**
     * Its text is null unless the chosen store is the user's last store.
     */
    public ModelLocation getStoreLocation() {
        return mStoreLocation;
    }

    /**
     * Null while no payment is chosen.
     */
    public ModelPayment getPayment() {
        return mPayment;
    }

    /**
     * Null when the checkout offers no loyalty program.
     */
    public ModelLoyaltyProgram getModelLoyaltyProgram() {
        return mModelLoyaltyProgram;
    }

    /**
     * The settings of the last checkout that had everything set; the first start restores them.
     */
    public static class LastUsed {
        /**
         * All five values come straight from the cart settings, and any of them may be null.
         */
        private final PaymentMethod mPaymentMethod;
        private final CreditCard mCreditCard;
        private final OnlineTransferMethod mOnlineTransferMethod;
        private final Address mShippingAddress;
        private final Integer mPointOfSalesLocationId;

        public LastUsed(PaymentMethod paymentMethod, CreditCard creditCard, OnlineTransferMethod onlineTransferMethod,
                        Address shippingAddress, Integer pointOfSalesLocationId) {
            mPaymentMethod = paymentMethod;
            mCreditCard = creditCard;
            mOnlineTransferMethod = onlineTransferMethod;
            mShippingAddress = shippingAddress;
            mPointOfSalesLocationId = pointOfSalesLocationId;
        }

        /**
         * Reads the five settings at the time of the call; later changes to the settings do not
         * change these fields.
         */
        public static LastUsed of(CEWECartProperties settings) {
            return new LastUsed(settings.getPaymentMethod(), settings.getCreditCardType(),
                    settings.getOnlineTransferMethod(), settings.getShippingAddress(),
                    settings.getPointOfSalesLocationId());
        }

        public PaymentMethod getPaymentMethod() {
            return mPaymentMethod;
        }

        public CreditCard getCreditCard() {
            return mCreditCard;
        }

        public OnlineTransferMethod getOnlineTransferMethod() {
            return mOnlineTransferMethod;
        }

        public Address getShippingAddress() {
            return mShippingAddress;
        }

        public Integer getPointOfSalesLocationId() {
            return mPointOfSalesLocationId;
        }
    }

    /**
     * Who is logged in, and for which partner (client) of the order server.
     */
    public static class Login {
        private final String mLoginName;
        /**
         * Filled from the order server's client name.
         */
        private final String mPartnerName;

        public Login(String loginName, String partnerName) {
            mLoginName = loginName;
            mPartnerName = partnerName;
        }

        public String getLoginName() {
            return mLoginName;
        }

        public String getPartnerName() {
            return mPartnerName;
        }
    }

    /**
     * A place given as one text (a store or a pickup point); the text is null while unknown.
     */
    public static class ModelLocation {
        private final String mFlatAddress;

        public ModelLocation(String flatAddress) {
            mFlatAddress = flatAddress;
        }

        public String getFlatAddress() {
            return mFlatAddress;
        }
    }

    /**
     * A payment with the texts that the checkout shows for it.
     */
    public static class ModelPayment {
        /**
         * Public and final; false marks a payment that is listed but may not be chosen.
         */
        public final boolean isSelectable;
        private final Payment mPayment;
        private final String mName;
        private final String mDescription;
        /**
         * ModelPayment.of always sets this to an empty string.
         */
        private final String mPriceTag;

        public ModelPayment(Payment payment, String name, String description, String priceTag, boolean selectable) {
            mPayment = payment;
            mName = name;
            mDescription = description;
            mPriceTag = priceTag;
            isSelectable = selectable;
        }

        /**
         * Names the payment as the order server does; the card or transfer method, if any, is the
         * description. A defaulting user may only choose payments that need no later settlement
         * (no bill, no direct debit).
         */
        public static ModelPayment of(Payment payment, OrderingDetailsResponse details, boolean defaultingUser) {
            // Stays null if no server pay method matches; it then falls back to the enum name.
            String name = null;
            // Empty, not null, when no card or transfer method matches.
            String description = "";
            if (details != null && details.getContent() != null) {
                if (details.getContent().getPayMethods() != null) {
                    // Matches by numeric id, and a later match overwrites an earlier one.
                    for (PayMethod m : details.getContent().getPayMethods().getPaymethods()) {
                        if (payment.getMethod() != null && m.getId() == payment.getMethod().getId()) {
                            name = m.getName();
                        }
                    }
                }
                // The card name is looked up only when a card is chosen.
                if (payment.getCreditCard() != null && details.getContent().getCreditCards() != null) {
                    for (de.brilaro.cewe.xtci.model.CreditCard c : details.getContent().getCreditCards().getCreditCards()) {
                        if (c.getId() == payment.getCreditCard().getId()) {
                            description = c.getName();
                        }
                    }
                }
                // Checked after the card, so a matching transfer method name replaces a card name
                // when both match.
                if (payment.getOnlineTransferMethod() != null && details.getContent().getOnlineTransferMethods() != null) {
                    for (de.brilaro.cewe.xtci.model.OnlineTransferMethod t : details.getContent().getOnlineTransferMethods().getOnlineTransferMethods()) {
                        if (t.getId() == payment.getOnlineTransferMethod().getId()) {
                            description = t.getName();
                        }
                    }
                }
            }
            if (name == null) {
                // Example: a method the server does not list, say BILL, is named "BILL"; with no
                // method at all the name is empty.
                name = payment.getMethod() == null ? "" : payment.getMethod().name();
            }
            // Example: a defaulting user gets false with BILL or DEBIT_NOTE and true with any
            // other method, including none. Every other user gets true for any payment.
            boolean selectable = !defaultingUser
                    || (payment.getMethod() != PaymentMethod.BILL && payment.getMethod() != PaymentMethod.DEBIT_NOTE);
            return new ModelPayment(payment, name, description, "", selectable);
        }

        public Payment getPayment() {
            return mPayment;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getPriceTag() {
            return mPriceTag;
        }
    }
}
