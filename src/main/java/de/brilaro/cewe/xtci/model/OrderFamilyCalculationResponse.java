package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The XTCI server's calculation of an order family: per order the prices, fees, taxes, coupons
 * and shipping times.
 */
@Root(name = "orderfamilycalculation_response")
public class OrderFamilyCalculationResponse implements Serializable {

	@Element(name = "content")
	private OrderFamilyCalculationResponseContent content;

	public OrderFamilyCalculationResponseContent getContent() {
		return content;
	}
}
