/*
 * Reads the id and price attributes of a "paymethod_fee" element. Only the price has a getter, but
 * equality uses both fields.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * The fee of the chosen payment method.
 */
@Root(name = "paymethod_fee")
public class OrderDeclarationPaymethodFee implements Serializable {

	@Attribute(name = "id")
	private Integer id;

	/**
	 * Boxed, so an absent price is null rather than 0.
	 */
	@Attribute(name = "price")
	private Integer price;

	public Integer getPrice() {
		return price;
	}

	/**
	 * Two fees with the same price but different ids are not equal; hashCode uses both fields to
	 * match.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OrderDeclarationPaymethodFee)) {
			return false;
		}
		OrderDeclarationPaymethodFee other = (OrderDeclarationPaymethodFee) o;
		return Objects.equals(id, other.id)
				&& Objects.equals(price, other.price);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, price);
	}
}
