package de.brilaro.cewe;

import java.util.Map;

/**
 * Build information of the product domain (projects, products, cart), read by reflection (static
 * getProperties()).
 */
public final class Bundle {

	private Bundle() {
	}

	public static Map<String, String> getProperties() {
		return de.brilaro.core.Bundle.propertiesOf(Bundle.class, "brilaro cewe", "projects, products and the cart");
	}
}
