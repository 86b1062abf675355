package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONObject;

/**
 * Stores an int as a JSON value.
 */
public class JCInteger extends JCScalar {
	public JCInteger() {
		super(Integer.class, int.class);
	}

	@Override
	Object read(JSONObject current, String name) {
		return current.getInt(name);
	}
}
