/*
 * Reads the id and price attributes of a "shipment_method_fee" element. Only the price has a
 * getter, while equality and the hash use both fields.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * The fee of the chosen shipment method.
 */
@Root(name = "shipment_method_fee")
public class OrderDeclarationShipmentFee implements Serializable {

	@Attribute(name = "id")
	private Integer id;

	/**
	 * Boxed, so getPrice may return null, and unboxing it without a check throws a
	 * NullPointerException.
	 */
	@Attribute(name = "price")
	private Integer price;

	public Integer getPrice() {
		return price;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OrderDeclarationShipmentFee)) {
			return false;
		}
		OrderDeclarationShipmentFee other = (OrderDeclarationShipmentFee) o;
		return Objects.equals(id, other.id)
				&& Objects.equals(price, other.price);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, price);
	}
}
