package de.brilaro.cewe.locfinder;

import java.util.Map;

/**
 * Build information of the store finder, read by reflection (static getProperties()).
 */
public final class Bundle {

	private Bundle() {
	}

	public static Map<String, String> getProperties() {
		return de.brilaro.core.Bundle.propertiesOf(Bundle.class, "brilaro cewe locfinder", "finding stores");
	}
}
