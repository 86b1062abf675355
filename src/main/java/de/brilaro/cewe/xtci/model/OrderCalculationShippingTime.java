package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * A shipping time of an order: from when to when it arrives ("yyyy-MM-dd'T'HH:mm:ss") and
 * whether it is the express one (1) or not (0).
 */
@Root(name = "shipping_time")
public class OrderCalculationShippingTime implements Serializable {

	@Attribute(name = "express")
	private Integer express;

	@Attribute(name = "min_time")
	private String minTime;

	@Attribute(name = "max_time")
	private String maxTime;

	public Integer getExpress() {
		return express;
	}

	public String getMinTime() {
		return minTime;
	}

	public String getMaxTime() {
		return maxTime;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OrderCalculationShippingTime)) {
			return false;
		}
		OrderCalculationShippingTime other = (OrderCalculationShippingTime) o;
		return Objects.equals(express, other.express)
				&& Objects.equals(minTime, other.minTime)
				&& Objects.equals(maxTime, other.maxTime);
	}

	@Override
	public int hashCode() {
		return Objects.hash(express, minTime, maxTime);
	}
}
