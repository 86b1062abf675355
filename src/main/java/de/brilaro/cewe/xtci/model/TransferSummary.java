/*
 * Read-only view of a transfer as a calculation response reports it: the id, model, price,
 * discount_type and discount_level attributes. There are no setters, so the values come only from
 * deserialization. Equality and hash use all five fields, so summaries from separate responses
 * match when every attribute matches, null included.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * A transfer (shipping) as a calculation response states it: its id, model, price and
 * discount.
 */
@Root(name = "transfer")
public class TransferSummary implements Serializable {

	/**
	 * Boxed types let each attribute be null, and Objects.equals and Objects.hash accept that.
	 */
	@Attribute(name = "id")
	private Integer id;

	@Attribute(name = "model")
	private Integer model;

	@Attribute(name = "price")
	private Integer price;

	@Attribute(name = "discount_type")
	private String discountType;

	@Attribute(name = "discount_level")
	private Integer discountLevel;

	public Integer getId() {
		return id;
	}

	public Integer getModel() {
		return model;
	}

	public Integer getPrice() {
		return price;
	}

	public String getDiscountType() {
		return discountType;
	}

	public Integer getDiscountLevel() {
		return discountLevel;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false without a separate check.
		if (!(o instanceof TransferSummary)) {
			return false;
		}
		TransferSummary other = (TransferSummary) o;
		return Objects.equals(id, other.id)
				&& Objects.equals(model, other.model)
				&& Objects.equals(price, other.price)
				&& Objects.equals(discountType, other.discountType)
				&& Objects.equals(discountLevel, other.discountLevel);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, model, price, discountType, discountLevel);
	}
}
