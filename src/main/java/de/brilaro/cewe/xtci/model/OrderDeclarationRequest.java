/*
 * Models an order declaration request that is written as XML under the root name
 * orderdeclaration_request: its settings are annotated as attributes, its nested parts as elements
 * that each carry an order value, and its lists as repeated entries. It extends
 * ClientSessionRequest, and the copy constructor hands the source to the parent first, then copies
 * this class's own fields. Besides plain accessors, it can sum the declared file sizes of all
 * order position parts, compute a hash over most fields, compute a narrower logged hash for coupon
 * validation, and drop coupons without a usable code. copy() goes through the copy constructor,
 * which gives the copy its own coupon list but shares every other field with the source, including
 * the order positions list.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.core.lang.Copyable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Root(name = "orderdeclaration_request")
public class OrderDeclarationRequest extends ClientSessionRequest implements Serializable, Copyable<OrderDeclarationRequest> {





    /**
     * Being a primitive int it can never be null, unlike the Boolean attributes below, and every
     * new request starts at 1.
     */
    @Attribute(name = "photopack_enabled")
    private int photopackEnabled = 1;

    @Element(name = "billing_address", order = 12)
    protected Address billingAddress;
    /**
     * May be replaced by null in removeHiddenCoupons once no coupon with a code is left, so
     * readers must handle null as well as a list.
     */
    @ElementList(entry = "coupon_campaign", order = 19)
    protected List<CouponCampaign> couponCampaign;
    @Element(name = "currency", order = 11)
    protected Currency currency;
    @Element(name = "debit_info", order = 21)
    protected DebitInfo debitInfo;
    @Element(name = "delivery_type", order = 7)
    protected DeliveryType deliveryType;

    @Attribute(name = "form_based_payment")
    protected Boolean formBasedPayment;

    @Element(name = "form_based_payment_info", order = 22)
    protected FormBasedPaymentInfo formBasedPaymentInfo;

    @Element(name = "group", order = 5)
    protected Group group;
    @Element(name = "input_source", order = 6)
    protected InputSource inputSource;
    @Element(name = "location", order = 9)
    protected Location location;



    /**
     * Must be non-null before getDeclaredBytesToUpload is called, because that method iterates it
     * without a null check; getHashDataForCouponValidation skips a null list instead.
     */
    @ElementList(entry = "orderposition", order = 20)
    protected List<OrderPosition> orderPositions;
    @Element(name = "pay_method", order = 8)
    protected PayMethod payMethod;
    @Element(name = "shipping_address", order = 13)
    protected Address shippingAddress;
    @Attribute(name = "title")
    protected String title;
    @Element(name = "transfer", order = 14)
    protected OrderDeclarationTransfer transfer;
    @Element(name = "paymethod_fee", order = 15)
    protected OrderDeclarationPaymethodFee payMethodFee;

    @Element(name = "shipment_method_fee", order = 16)
    protected OrderDeclarationShipmentFee shipmentMethodFee;
    @Element(name = "shipment_method", order = 10)
    protected OrderDeclarationShipmentMethod shipmentMethod;

    @Attribute(name = "check_for_duplicates")
    protected Boolean checkForDuplicates;

    @Element(name = "sales_tax", order = 17)
    protected OrderDeclarationSalesTax salesTax;
    @Element(name = "provincial_sales_tax", order = 18)
    protected OrderDeclarationProvincialSalesTax provincialSalesTax;

    @Element(name = "family", order = 2)
    protected OrderDeclarationFamily family;



    public OrderDeclarationRequest(){}
    /**
     * The copy shares all nested objects with the source. Only the coupon list is rebuilt, so
     * removing entries from the copy's list, as removeHiddenCoupons does, leaves the source's list
     * untouched, although the coupon objects themselves are still shared.
     */
    public OrderDeclarationRequest(OrderDeclarationRequest other){
        super(other);
        this.billingAddress = other.billingAddress;
        // A null coupon list stays null rather than becoming an empty list.
        this.couponCampaign = other.couponCampaign != null ? new ArrayList<>(other.couponCampaign) : null;
        this.currency = other.currency;
        this.debitInfo = other.debitInfo;
        this.deliveryType = other.deliveryType;
        this.formBasedPayment = other.formBasedPayment;
        this.formBasedPaymentInfo = other.formBasedPaymentInfo;
        this.group = other.group;

        this.inputSource = other.inputSource;
        this.location = other.location;
        // Unlike the coupon list, this list reference is shared, so adding or removing positions
        // on either object shows up in both.
        this.orderPositions = other.orderPositions;
        this.payMethod = other.payMethod;
        this.shippingAddress = other.shippingAddress;
        this.title = other.title;
        this.transfer = other.transfer;
        this.payMethodFee = other.payMethodFee;
        this.shipmentMethodFee = other.shipmentMethodFee;
        this.shipmentMethod = other.shipmentMethod;
        this.checkForDuplicates = other.checkForDuplicates;
        this.salesTax = other.salesTax;
        this.provincialSalesTax = other.provincialSalesTax;
        this.family = other.family;
        this.photopackEnabled = other.photopackEnabled;

    }

    public List<CouponCampaign> getCouponCampaign() {
        return couponCampaign;
    }

    public void setCouponCampaign(List<CouponCampaign> couponCampaign) {
        this.couponCampaign = couponCampaign;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the boxed value, which is null when the attribute was never set; unboxing it
     * straight into a boolean then throws a NullPointerException.
     */
    public Boolean isFormBasedPayment() {
        return formBasedPayment;
    }

    public void setFormBasedPayment(Boolean formBasedPayment) {
        this.formBasedPayment = formBasedPayment;
    }

    public OrderDeclarationShipmentMethod getShipmentMethod() {
        return shipmentMethod;
    }

    public void setShipmentMethod(OrderDeclarationShipmentMethod shipmentMethod) {
        this.shipmentMethod = shipmentMethod;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public InputSource getInputSource() {
        return inputSource;
    }

    public void setInputSource(InputSource inputSource) {
        this.inputSource = inputSource;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(DeliveryType deliveryType) {
        this.deliveryType = deliveryType;
    }

    public PayMethod getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public OrderDeclarationTransfer getTransfer() {
        return transfer;
    }

    public void setTransfer(OrderDeclarationTransfer transfer) {
        this.transfer = transfer;
    }

    public List<OrderPosition> getOrderPositions() {
        return orderPositions;
    }

    public void setOrderPositions(List<OrderPosition> orderPositions) {
        this.orderPositions = orderPositions;
    }

    public FormBasedPaymentInfo getFormBasedPaymentInfo() {
        return formBasedPaymentInfo;
    }

    public void setFormBasedPaymentInfo(FormBasedPaymentInfo formBasedPaymentInfo) {
        this.formBasedPaymentInfo = formBasedPaymentInfo;
    }

    public Address getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(Address billingAddress) {
        this.billingAddress = billingAddress;
    }

    public Address getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public DebitInfo getDebitInfo() {
        return debitInfo;
    }

    public void setDebitInfo(DebitInfo debitInfo) {
        this.debitInfo = debitInfo;
    }

    /**
     * Walks every part of every order position and adds up the declared file sizes, skipping parts
     * whose size is null. Example: one position with parts of 100 and 250 and a second position
     * with one part of unknown size gives 350. Requires orderPositions and each position's part
     * container to be non-null, or it throws a NullPointerException; an empty list gives 0.
     */
    public long getDeclaredBytesToUpload() {
        long sum = 0;
        for (OrderPosition orderPosition : orderPositions){
            for (OrderPositionPart part : orderPosition.getParts().getParts()){
                if (part.getFilesize() != null) {
                    // Each size is read through intValue and then widened to long for the running
                    // total.
                    long fileSize = part.getFilesize().intValue();
                    sum += fileSize;
                }
            }
        }

        return sum;
    }

    public OrderDeclarationPaymethodFee getPayMethodFee() {
        return payMethodFee;
    }

    public void setPayMethodFee(OrderDeclarationPaymethodFee payMethodFee) {
        this.payMethodFee = payMethodFee;
    }

    public OrderDeclarationShipmentFee getShipmentMethodFee() {
        return shipmentMethodFee;
    }

    public void setShipmentMethodFee(OrderDeclarationShipmentFee shipmentMethodFee) {
        this.shipmentMethodFee = shipmentMethodFee;
    }

    public Boolean getCheckForDuplicates() {
        return checkForDuplicates;
    }

    public void setCheckForDuplicates(Boolean checkForDuplicates) {
        this.checkForDuplicates = checkForDuplicates;
    }

    public OrderDeclarationSalesTax getSalesTax() {
        return salesTax;
    }

    public void setSalesTax(OrderDeclarationSalesTax salesTax) {
        this.salesTax = salesTax;
    }

    public OrderDeclarationProvincialSalesTax getProvincialSalesTax() {
        return provincialSalesTax;
    }

    public void setProvincialSalesTax(OrderDeclarationProvincialSalesTax provincialSalesTax) {
        this.provincialSalesTax = provincialSalesTax;
    }

    public int getPhotopackEnabled() {
        return photopackEnabled;
    }

    public void setPhotopackEnabled(int photopackEnabled) {
        this.photopackEnabled = photopackEnabled;
    }

    public OrderDeclarationFamily getFamily() {
        return family;
    }

    public void setFamily(OrderDeclarationFamily family) {
        this.family = family;
    }

    /**
     * Folds 22 fields with the usual multiply-by-31 scheme, where a null field contributes 0;
     * photopackEnabled is not mixed in and the parent class's hashCode is not called. The two
     * lists hash by their elements in order, as List.hashCode does. With every field null, the
     * result is 1 multiplied by 31 twenty-two times, wrapping on int overflow.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((formBasedPayment == null) ? 0 : formBasedPayment.hashCode());
        result = prime * result + ((checkForDuplicates == null) ? 0 : checkForDuplicates.hashCode());
        result = prime * result + ((group == null) ? 0 : group.hashCode());
        result = prime * result + ((inputSource == null) ? 0 : inputSource.hashCode());
        result = prime * result + ((deliveryType == null) ? 0 : deliveryType.hashCode());
        result = prime * result + ((payMethod == null) ? 0 : payMethod.hashCode());
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        result = prime * result + ((shipmentMethod == null) ? 0 : shipmentMethod.hashCode());
        result = prime * result + ((currency == null) ? 0 : currency.hashCode());
        result = prime * result + ((billingAddress == null) ? 0 : billingAddress.hashCode());
        result = prime * result + ((shippingAddress == null) ? 0 : shippingAddress.hashCode());
        result = prime * result + ((transfer == null) ? 0 : transfer.hashCode());
        result = prime * result + ((payMethodFee == null) ? 0 : payMethodFee.hashCode());
        result = prime * result + ((shipmentMethodFee == null) ? 0 : shipmentMethodFee.hashCode());
        result = prime * result + ((couponCampaign == null) ? 0 : couponCampaign.hashCode());
        result = prime * result + ((orderPositions == null) ? 0 : orderPositions.hashCode());
        result = prime * result + ((debitInfo == null) ? 0 : debitInfo.hashCode());
        result = prime * result + ((formBasedPaymentInfo == null) ? 0 : formBasedPaymentInfo.hashCode());
        result = prime * result + ((salesTax == null) ? 0 : salesTax.hashCode());
        result = prime * result + ((provincialSalesTax == null) ? 0 : provincialSalesTax.hashCode());
        result = prime * result + (family != null ? family.hashCode() : 0);
        return result;
    }

    /**
     * Hashes a narrower set than hashCode: title, group, input source, delivery type, pay method,
     * location, shipment method, currency and both addresses, then each order position's own
     * coupon-validation hash in list order. Coupons, fees, taxes, transfer, payment info, flags
     * and family are left out, so changing them does not change this value, while reordering
     * positions usually does. With every field null and no positions the result is 31 to the tenth
     * power, wrapped to int. Each step is logged at info level.
     */
    public int getHashDataForCouponValidation() {
        // The logger is looked up on every call and named after the runtime class, so a subclass
        // instance logs under the subclass's simple name.
        Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());
        int result = 1;
        // Logs the starting value before any field is folded in.
        logger.info("CouponValidation: "+1);
        result = 31 * result + (title == null ? 0 : title.hashCode());
        logger.info("CouponValidation: "+result+" "+title);
        result = 31 * result + (group == null ? 0 : group.hashCode());
        logger.info("CouponValidation: "+result+" "+group);
        result = 31 * result + (inputSource == null ? 0 : inputSource.hashCode());
        logger.info("CouponValidation: "+result+" "+inputSource);
        result = 31 * result + (deliveryType == null ? 0 : deliveryType.hashCode());
        logger.info("CouponValidation: "+result+" "+deliveryType);
        result = 31 * result + (payMethod == null ? 0 : payMethod.hashCode());
        logger.info("CouponValidation: "+result+" "+payMethod);
        result = 31 * result + (location == null ? 0 : location.hashCode());
        logger.info("CouponValidation: "+result+" "+location);
        result = 31 * result + (shipmentMethod == null ? 0 : shipmentMethod.hashCode());
        logger.info("CouponValidation: "+result+" "+shipmentMethod);
        result = 31 * result + (currency == null ? 0 : currency.hashCode());
        logger.info("CouponValidation: "+result+" "+currency);
        result = 31 * result + (billingAddress == null ? 0 : billingAddress.hashCode());
        logger.info("CouponValidation: "+result+" "+billingAddress);
        result = 31 * result + (shippingAddress == null ? 0 : shippingAddress.hashCode());
        logger.info("CouponValidation: "+result+" "+shippingAddress);
        // A null list is skipped and an empty list leaves the result unchanged, so both give the
        // same hash.
        if (orderPositions != null) {
            for (OrderPosition position : orderPositions) {
                result = 31 * result + position.getHashDataForCouponValidation();
                logger.info("CouponValidation: "+result);
            }
        }
        return result;
    }

    @Override
    public OrderDeclarationRequest copy() {
        return new OrderDeclarationRequest(this);
    }

    /**
     * Removes, in place, every coupon whose code is null, empty or only whitespace. The list must
     * therefore support removal, and because setCouponCampaign stores the caller's list as given,
     * that caller sees the removals too. Example: codes "A", " ", null shrink to just "A".
     */
    public void removeHiddenCoupons() {
        if (this.couponCampaign != null) {
            // Walks from the end so that removing index i does not shift entries that are still
            // waiting to be checked.
            for (int i = this.couponCampaign.size() - 1; i >= 0; i--) {
                CouponCampaign coupon = this.couponCampaign.get(i);
                if (coupon.getCode() == null || coupon.getCode().trim().isEmpty()) {
                    this.couponCampaign.remove(i);
                }
            }
            // A list left empty, including one that was already empty on entry, becomes null.
            if (this.couponCampaign.isEmpty()) {
                this.couponCampaign = null;
            }
        }
    }
}
