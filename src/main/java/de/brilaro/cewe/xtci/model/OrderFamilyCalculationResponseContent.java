/*
 * Maps the content element of an order family calculation response: totals for parts, bill sum,
 * coupon sum, product sum and product quantity, each wrapped in InnerElementInt, along with a list
 * of per-order entries and a risky-cart flag. The getters hand out the wrapper objects unchanged.
 * Only isRiskyCart turns its wrapper into a plain boolean.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "content")
public class OrderFamilyCalculationResponseContent implements Serializable {

    @Element(name = "total_parts")
    private InnerElementInt totalParts;
    @Element(name = "total_bill_sum")
    private InnerElementInt totalBillSum;
    @Element(name = "total_coupon_sum")
    private InnerElementInt totalCouponSum;
    @Element(name = "total_products_sum")
    private InnerElementInt totalProductsSum;
    @Element(name = "total_products_quantity")
    private InnerElementInt totalProductsQuantity;

    @ElementList(entry = "order")
    private List<OrderFamilyCalculationResponseOrder> orders;
    @Element(name = "risky_cart")
    private InnerElementBoolean riskyCart;

    public InnerElementInt getTotalParts() {
        return totalParts;
    }

    public void setTotalParts(InnerElementInt totalParts) {
        this.totalParts = totalParts;
    }

    public InnerElementInt getTotalBillSum() {
        return totalBillSum;
    }

    public void setTotalBillSum(InnerElementInt totalBillSum) {
        this.totalBillSum = totalBillSum;
    }

    public InnerElementInt getTotalCouponSum() {
        return totalCouponSum;
    }

    public void setTotalCouponSum(InnerElementInt totalCouponSum) {
        this.totalCouponSum = totalCouponSum;
    }

    public InnerElementInt getTotalProductsSum() {
        return totalProductsSum;
    }

    public void setTotalProductsSum(InnerElementInt totalProductsSum) {
        this.totalProductsSum = totalProductsSum;
    }

    public InnerElementInt getTotalProductsQuantity() {
        return totalProductsQuantity;
    }

    public void setTotalProductsQuantity(InnerElementInt totalProductsQuantity) {
        this.totalProductsQuantity = totalProductsQuantity;
    }

    public List<OrderFamilyCalculationResponseOrder> getOrders() {
        return orders;
    }

    public void setOrders(List<OrderFamilyCalculationResponseOrder> orders) {
        this.orders = orders;
    }

    /**
     * Returns the wrapper itself, which is null unless it has been set; callers who only need the
     * flag can use isRiskyCart and skip the null check.
     */
    public InnerElementBoolean getRiskyCart() {
        return riskyCart;
    }

    public void setRiskyCart(InnerElementBoolean riskyCart) {
        this.riskyCart = riskyCart;
    }

    /**
     * Treats a missing flag as false. Example: with no wrapper set it returns false, and with a
     * wrapper holding true it returns true.
     */
    public boolean isRiskyCart(){
        return this.riskyCart != null && this.riskyCart.isValue();
    }
}
