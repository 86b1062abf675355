package de.brilaro.projectmanager;

import java.util.Map;

/**
 * Build information of the project manager, read by reflection (static getProperties()).
 */
public final class Bundle {

	private Bundle() {
	}

	public static Map<String, String> getProperties() {
		return de.brilaro.core.Bundle.propertiesOf(Bundle.class, "brilaro projectmanager", "project workspaces and migrations");
	}
}
