package de.brilaro.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Build information of this library, read by reflection (static getProperties()).
 */
public final class Bundle {

	private Bundle() {
	}

	public static Map<String, String> getProperties() {
		return propertiesOf(Bundle.class, "brilaro core", "foundation library: concurrency, i18n, io, json, xml");
	}

	/**
	 * The bundle keys for the library of the given class; the version is the one its package
	 * declares (jar manifest), else "unknown".
	 */
	public static Map<String, String> propertiesOf(Class<?> bundleClass, String name, String description) {
		Map<String, String> m = new LinkedHashMap<>();
		Package p = bundleClass.getPackage();
		String version = p == null ? null : p.getImplementationVersion();
		m.put("Bundle-Name", name);
		m.put("Bundle-SymbolicName", p == null ? bundleClass.getName() : p.getName());
		m.put("Bundle-Version", version == null ? "unknown" : version);
		m.put("Bundle-Description", description);
		return m;
	}
}
