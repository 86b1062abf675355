/*
 * Holds a working copy of the checkout settings. The constructor takes the starting values, and
 * the setters change the delivery, store and shipment fields while the user goes through the
 * steps. applyChanges then copies every field into the cart module's properties in one go. Payment
 * method, card and online transfer method are fixed at construction and only passed through.
 * Changing the delivery type resets the fields that belong to a delivery type, so a caller should
 * set the type before the store or shipment method it implies.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps;

import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.Address;

/**
 * The checkout settings that the checkout dialogs edit one after the other. They start from the
 * cart's settings and reach the cart only through applyChanges().
 */
public class CartChanges {

    /**
     * Used only by applyChanges to reach the cart module; the other methods never touch the cart.
     */
    private final UIController mController;
    private final PaymentMethod mPaymentMethod;
    private final CreditCard mCreditCard;
    private final OnlineTransferMethod mOnlineTransferMethod;
    private Address mShippingAddress;
    private DeliveryType mDeliveryType;
    /**
     * Store location id, boxed so that null can stand for no store chosen; setDeliveryType sets it
     * back to null and applyChanges passes it on as it is.
     */
    private Integer mPosId;
    private ShipmentMethod mShipmentMethod;
    private String mShipmentMethodUserId;
    private String mShipmentMethodMobilePhone;
    private String mShipmentMethodPickupPointId;

    public CartChanges(UIController controller, PaymentMethod paymentMethod, CreditCard creditCard,
                       OnlineTransferMethod onlineTransferMethod, Address shippingAddress, DeliveryType deliveryType,
                       Integer posId, ShipmentMethod shipmentMethod, String shipmentMethodUserId,
                       String shipmentMethodMobilePhone, String shipmentMethodPickupPointId) {
        mController = controller;
        mPaymentMethod = paymentMethod;
        mCreditCard = creditCard;
        mOnlineTransferMethod = onlineTransferMethod;
        mShippingAddress = shippingAddress;
        mDeliveryType = deliveryType;
        mPosId = posId;
        mShipmentMethod = shipmentMethod;
        mShipmentMethodUserId = shipmentMethodUserId;
        mShipmentMethodMobilePhone = shipmentMethodMobilePhone;
        mShipmentMethodPickupPointId = shipmentMethodPickupPointId;
    }

    public DeliveryType getDeliveryType() {
        return mDeliveryType;
    }

    /**
     * A new delivery type drops the store or shipment settings of the former one.
     */
    public void setDeliveryType(DeliveryType deliveryType) {
        // Enum values compare by identity, so setting the same type again keeps the store and
        // shipment fields. Switching, say, from mail order to a store clears posId, the shipment
        // method and its three details, while the shipping address stays.
        if (deliveryType != mDeliveryType) {
            mPosId = null;
            mShipmentMethod = null;
            mShipmentMethodUserId = null;
            mShipmentMethodMobilePhone = null;
            mShipmentMethodPickupPointId = null;
        }
        mDeliveryType = deliveryType;
    }

    public ShipmentMethod getShipmentMethod() {
        return mShipmentMethod;
    }

    public void setShipmentMethod(ShipmentMethod shipmentMethod) {
        mShipmentMethod = shipmentMethod;
    }

    public void setPosId(long posId) {
        // The id is narrowed to int because the cart property takes an Integer; for example 42L
        // becomes 42.
        mPosId = (int) posId;
    }

    public void setShipmentMethodPickupPointId(String pickupPointId) {
        mShipmentMethodPickupPointId = pickupPointId;
    }

    /**
     * The address that the address dialog saved for shipping.
     */
    public void setShippingAddress(Address address) {
        mShippingAddress = address;
    }

    public Address getShippingAddress() {
        return mShippingAddress;
    }

    /**
     * Null sends the goods to the billing address (no own shipping address).
     */
    public void setAddress(Long addressId) {
        // A non-null id leaves the current shipping address as it is; only null clears it.
        if (addressId == null) {
            mShippingAddress = null;
        }
    }

    /**
     * Writes the settings into the cart.
     */
    public void applyChanges() {
        // Every field is written, nulls included, so a store or shipment setting cleared by
        // setDeliveryType is handed to the cart as null rather than skipped.
        CEWECartProperties properties = mController.getCEWE().getModule(CWMCart.class).getProperties();
        properties.setPaymentMethod(mPaymentMethod);
        properties.setCreditCardType(mCreditCard);
        properties.setOnlineTransferMethod(mOnlineTransferMethod);
        properties.setShippingAddress(mShippingAddress);
        properties.setDeliveryType(mDeliveryType);
        properties.setPointOfSalesLocationId(mPosId);
        properties.setShipmentMethod(mShipmentMethod);
        properties.setShipmentMethodUserId(mShipmentMethodUserId);
        properties.setShipmentMethodMobilePhone(mShipmentMethodMobilePhone);
        properties.setShipmentMethodPickupPointId(mShipmentMethodPickupPointId);
    }
}
