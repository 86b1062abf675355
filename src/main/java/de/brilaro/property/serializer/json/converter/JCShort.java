package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONObject;

/**
 * Stores a short as a JSON value.
 */
public class JCShort extends JCScalar {
	public JCShort() {
		super(Short.class, short.class);
	}

	@Override
	Object read(JSONObject current, String name) {
		return (short) current.getInt(name);
	}
}
