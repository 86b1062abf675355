/*
 * Extends the order declaration request to send an order family calculation under the root
 * orderfamilycalculation_request. It adds two attributes, shipping_times_enabled and full_check,
 * and two lists, one of transfer models and one of discount types. Copying runs the parent's copy
 * constructor first and then copies these four fields, and copy() is overridden so that a copy
 * keeps this type.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

@Root(name = "orderfamilycalculation_request")
public class OrderFamilyCalculationRequest extends OrderDeclarationRequest {

    @Attribute(name = "shipping_times_enabled")
    private int shippingTimesEnabled = 1;

    @Attribute(name = "full_check")
    private Boolean fullCheck;

    @ElementList(entry = "transfer_model", order = 3)
    private List<InnerElementInt> transferModels;

    @ElementList(entry = "discount_type", order = 4)
    private List<InnerElementString> discountTypes;

    public OrderFamilyCalculationRequest() {}

    /**
     * Both lists are copied into new ArrayLists holding the same elements, so changing the copy's
     * lists leaves the source's lists untouched. A null list is left at the field's default of
     * null.
     */
    public OrderFamilyCalculationRequest(OrderFamilyCalculationRequest other) {
        super(other);
        this.fullCheck = other.fullCheck;
        if (other.transferModels != null) {
            this.transferModels = new ArrayList<>(other.transferModels);
        }
        if (other.discountTypes != null) {
            this.discountTypes = new ArrayList<>(other.discountTypes);
        }
        this.shippingTimesEnabled = other.shippingTimesEnabled;

    }

    public List<InnerElementInt> getTransferModels() {
        return transferModels;
    }

    public void setTransferModels(List<InnerElementInt> transferModels) {
        this.transferModels = transferModels;
    }

    public List<InnerElementString> getDiscountTypes() {
        return discountTypes;
    }

    public void setDiscountTypes(List<InnerElementString> discountTypes) {
        this.discountTypes = discountTypes;
    }

    public int getShippingTimesEnabled() {
        return shippingTimesEnabled;
    }

    public void setShippingTimesEnabled(int shippingTimesEnabled) {
        this.shippingTimesEnabled = shippingTimesEnabled;
    }

    public Boolean getFullCheck() {
        return fullCheck;
    }

    public void setFullCheck(Boolean fullCheck) {
        this.fullCheck = fullCheck;
    }

    @Override
    public OrderFamilyCalculationRequest copy() {
        return new OrderFamilyCalculationRequest(this);
    }
}
