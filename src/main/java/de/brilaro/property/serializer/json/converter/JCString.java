package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONObject;

/**
 * Stores a string as a JSON value.
 */
public class JCString extends JCScalar {
	public JCString() {
		super(String.class);
	}

	@Override
	Object read(JSONObject current, String name) {
		return current.getString(name);
	}
}
