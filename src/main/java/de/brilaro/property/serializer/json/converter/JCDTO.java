/*
 * Converts a DTO property by nesting the JSON object from DTO.toJson under the property's name;
 * reading passes that object back to DTO.fromJson.
 */
package de.brilaro.property.serializer.json.converter;

import java.util.Collections;
import java.util.List;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import std.datasource.DTO;

/**
 * Stores a {@link DTO} as the JSON object of its fields.
 */
public class JCDTO implements JsonConverter {
	@Override
	public List<Class<?>> getConvertibles() {
		return Collections.<Class<?>>singletonList(DTO.class);
	}

	@Override
	public void toJson(Json parent, Property property, JSONObject current) {
		current.put(property.getName(), DTO.toJson((DTO) property.get()));
	}

	@Override
	public void toProperty(Json parent, JSONObject current, Property property) {
		// The parse result is unwrapped with get() before assignment, so the property receives the
		// DTO itself.
		property.set(DTO.fromJson(current.getJSONObject(property.getName())).get());
	}
}
