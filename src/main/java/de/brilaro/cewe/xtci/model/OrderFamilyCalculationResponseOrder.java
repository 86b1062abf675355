/*
 * Holds one order of a family calculation response as read from XML. It has a group id and a bill
 * sum wrapped as inner elements, lists of positions and coupons, a transfer summary, fees, taxes
 * and nested shipping times. Only getters exist, so the serializer fills the fields. equals and
 * hashCode cover every field except the shipping times, and they unwrap the two inner-element
 * fields to their values.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * One order (shipping group) of a family calculation response: its positions, transfer, fees,
 * taxes, coupons and the bill sum.
 */
@Root(name = "order")
public class OrderFamilyCalculationResponseOrder implements Serializable {

	/**
	 * The shipping times of the order.
	 */
	@Root(name = "shipping_times")
	public static class ShippingTimes implements Serializable {
		/**
		 * Each shipping_time entry becomes one list element; the field has no initializer, so it
		 * is null until set.
		 */
		@ElementList(entry = "shipping_time")
		private List<OrderCalculationShippingTime> shippingTimes;

		public List<OrderCalculationShippingTime> getShippingTimes() {
			return shippingTimes;
		}
	}

	@Element(name = "shipping_times")
	private ShippingTimes shippingTimes;

	@Element(name = "group_id")
	private InnerElementInt groupId;

	@ElementList(entry = "orderposition")
	private List<OrderPosition> orderpositions;

	@Element(name = "transfer")
	private TransferSummary transfer;

	@Element(name = "shipment_method_fee")
	private OrderDeclarationShipmentFee shipmentMethodFee;

	@Element(name = "paymethod_fee")
	private OrderDeclarationPaymethodFee paymethodFee;

	@Element(name = "sales_tax")
	private OrderDeclarationSalesTax salesTax;

	@Element(name = "provincial_sales_tax")
	private OrderDeclarationProvincialSalesTax provincialSalesTax;

	@ElementList(entry = "coupon_sum")
	private List<CouponSum> couponSum;

	/**
	 * Like the group id, the bill sum is a wrapper; read its number through getValue().
	 */
	@Element(name = "bill_sum")
	private InnerElementInt billSum;

	public InnerElementInt getGroupId() {
		return groupId;
	}

	public List<OrderPosition> getOrderpositions() {
		return orderpositions;
	}

	public TransferSummary getTransfer() {
		return transfer;
	}

	public OrderDeclarationShipmentFee getShipmentMethodFee() {
		return shipmentMethodFee;
	}

	public OrderDeclarationPaymethodFee getPaymethodFee() {
		return paymethodFee;
	}

	public OrderDeclarationSalesTax getSalesTax() {
		return salesTax;
	}

	public OrderDeclarationProvincialSalesTax getProvincialSalesTax() {
		return provincialSalesTax;
	}

	public List<CouponSum> getCouponSum() {
		return couponSum;
	}

	public ShippingTimes getShippingTimes() {
		return shippingTimes;
	}

	public InnerElementInt getBillSum() {
		return billSum;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OrderFamilyCalculationResponseOrder)) {
			return false;
		}
		OrderFamilyCalculationResponseOrder other = (OrderFamilyCalculationResponseOrder) o;
		// Group id and bill sum are compared by their inner values, so two wrappers holding the
		// same number count as equal whatever InnerElementInt's own equals does, and two missing
		// elements compare as null. Shipping times take no part.
		return Objects.equals((groupId == null ? null : groupId.getValue()), (other.groupId == null ? null : other.groupId.getValue()))
				&& Objects.equals(orderpositions, other.orderpositions)
				&& Objects.equals(transfer, other.transfer)
				&& Objects.equals(shipmentMethodFee, other.shipmentMethodFee)
				&& Objects.equals(paymethodFee, other.paymethodFee)
				&& Objects.equals(salesTax, other.salesTax)
				&& Objects.equals(provincialSalesTax, other.provincialSalesTax)
				&& Objects.equals(couponSum, other.couponSum)
				&& Objects.equals((billSum == null ? null : billSum.getValue()), (other.billSum == null ? null : other.billSum.getValue()));
	}

	@Override
	public int hashCode() {
		// Hashes the same values as equals, unwrapped the same way, so equal orders get equal hash
		// codes.
		return Objects.hash((groupId == null ? null : groupId.getValue()), orderpositions, transfer, shipmentMethodFee, paymethodFee, salesTax, provincialSalesTax, couponSum, (billSum == null ? null : billSum.getValue()));
	}
}
