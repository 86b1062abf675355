package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONObject;

/**
 * Stores a float as a JSON value.
 */
public class JCFloat extends JCScalar {
	public JCFloat() {
		super(Float.class, float.class);
	}

	@Override
	Object read(JSONObject current, String name) {
		return (float) current.getDouble(name);
	}
}
