/*
 * Reads the value attribute of a "sales_tax" element; two taxes are equal when their values are
 * equal, with null matching null.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * The sales tax of an order.
 */
@Root(name = "sales_tax")
public class OrderDeclarationSalesTax implements Serializable {

	/**
	 * Boxed, so getValue can return null, and unboxing it without a check would throw.
	 */
	@Attribute(name = "value")
	private Integer value;

	public Integer getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OrderDeclarationSalesTax)) {
			return false;
		}
		OrderDeclarationSalesTax other = (OrderDeclarationSalesTax) o;
		return Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value);
	}
}
