/*
 * Shared base for converters of values JSON stores directly: writing puts the raw value under the
 * property's name, and reading calls the subclass's read to get the matching Java type.
 */
package de.brilaro.property.serializer.json.converter;

import java.util.Arrays;
import java.util.List;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

/**
 * Base of the converters for values that JSON holds directly (strings, numbers, booleans).
 */
abstract class JCScalar implements JsonConverter {
	private final List<Class<?>> mTypes;

	JCScalar(Class<?>... types) {
		// Every class the subclass passes, such as Integer and int, is reported as convertible.
		mTypes = Arrays.asList(types);
	}

	@Override
	public List<Class<?>> getConvertibles() {
		return mTypes;
	}

	@Override
	public void toJson(Json parent, Property property, JSONObject current) {
		current.put(property.getName(), property.get());
	}

	@Override
	public void toProperty(Json parent, JSONObject current, Property property) {
		property.set(read(current, property.getName()));
	}

	abstract Object read(JSONObject current, String name);
}
