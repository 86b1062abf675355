package de.brilaro.shoppingcart;

import java.util.Map;

/**
 * Build information of the shopping cart library, read by reflection (static getProperties()).
 */
public final class Bundle {

	private Bundle() {
	}

	public static Map<String, String> getProperties() {
		return de.brilaro.core.Bundle.propertiesOf(Bundle.class, "brilaro shoppingcart", "carts, orders and their costs");
	}
}
