package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONObject;

/**
 * Stores a long as a JSON value.
 */
public class JCLong extends JCScalar {
	public JCLong() {
		super(Long.class, long.class);
	}

	@Override
	Object read(JSONObject current, String name) {
		return current.getLong(name);
	}
}
