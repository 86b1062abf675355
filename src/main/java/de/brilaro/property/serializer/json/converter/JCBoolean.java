package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONObject;

/**
 * Stores a boolean as a JSON value.
 */
public class JCBoolean extends JCScalar {
	public JCBoolean() {
		super(Boolean.class, boolean.class);
	}

	@Override
	Object read(JSONObject current, String name) {
		return current.getBoolean(name);
	}
}
