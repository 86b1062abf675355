/*
 * Converts an Id property to its toString text and back with Id.parse, whose result is unwrapped
 * with get() before assignment.
 */
package de.brilaro.property.serializer.json.converter;

import java.util.Collections;
import java.util.List;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import std.datasource.abstractions.dao.Id;

/**
 * Stores an {@link Id} as its text form.
 */
public class JCId implements JsonConverter {
	@Override
	public List<Class<?>> getConvertibles() {
		return Collections.<Class<?>>singletonList(Id.class);
	}

	@Override
	public void toJson(Json parent, Property property, JSONObject current) {
		// Reading feeds this text to Id.parse, so toString must produce text that parse accepts.
		current.put(property.getName(), property.get().toString());
	}

	@Override
	public void toProperty(Json parent, JSONObject current, Property property) {
		property.set(Id.parse(current.getString(property.getName())).get());
	}
}
