/*
 * Reads a redeemed coupon's code and amount from the attributes of a "coupon_sum" element. It
 * offers getters only, so this class never changes the two fields.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * A coupon redeemed on an order and the amount it takes off.
 */
@Root(name = "coupon_sum")
public class CouponSum implements Serializable {

	@Attribute(name = "code")
	private String code;

	/**
	 * A boxed Long, so a missing amount is null rather than 0.
	 */
	@Attribute(name = "value")
	private Long value;

	public String getCode() {
		return code;
	}

	public Long getValue() {
		return value;
	}

	/**
	 * Two sums are equal when code and value both match, with null matching null; hashCode hashes
	 * the same two fields, so equal sums share a hash.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CouponSum)) {
			return false;
		}
		CouponSum other = (CouponSum) o;
		return Objects.equals(code, other.code)
				&& Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(code, value);
	}
}
