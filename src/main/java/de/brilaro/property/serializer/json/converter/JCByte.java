package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONObject;

/**
 * Stores a byte as a JSON value.
 */
public class JCByte extends JCScalar {
	public JCByte() {
		super(Byte.class, byte.class);
	}

	@Override
	Object read(JSONObject current, String name) {
		return (byte) current.getInt(name);
	}
}
