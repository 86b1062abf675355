/*
 * Reads the single value attribute of a "provincial_sales_tax" element and compares instances by
 * it alone.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * The provincial sales tax of an order.
 */
@Root(name = "provincial_sales_tax")
public class OrderDeclarationProvincialSalesTax implements Serializable {

	/**
	 * An Integer, so it can hold null, and getValue passes that null on unchanged.
	 */
	@Attribute(name = "value")
	private Integer value;

	public Integer getValue() {
		return value;
	}

	/**
	 * Null equals null here, so two taxes without a value are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OrderDeclarationProvincialSalesTax)) {
			return false;
		}
		OrderDeclarationProvincialSalesTax other = (OrderDeclarationProvincialSalesTax) o;
		return Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value);
	}
}
