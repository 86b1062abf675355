package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONObject;

/**
 * Stores a double as a JSON value.
 */
public class JCDouble extends JCScalar {
	public JCDouble() {
		super(Double.class, double.class);
	}

	@Override
	Object read(JSONObject current, String name) {
		return current.getDouble(name);
	}
}
