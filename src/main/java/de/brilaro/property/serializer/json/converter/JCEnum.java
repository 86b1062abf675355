/*
 * Converts a property holding a constant of the one enum class given at construction into the
 * constant's name string, and back.
 */
package de.brilaro.property.serializer.json.converter;

import java.util.Collections;
import java.util.List;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

/**
 * Stores a constant of one enum by its name.
 */
public class JCEnum implements JsonConverter {
	private final Class<? extends Enum> mType;

	public JCEnum(Class<? extends Enum> type) {
		mType = type;
	}

	@Override
	public List<Class<?>> getConvertibles() {
		// Only the class passed in is reported, so each enum type needs its own instance.
		return Collections.<Class<?>>singletonList(mType);
	}

	@Override
	public void toJson(Json parent, Property property, JSONObject current) {
		current.put(property.getName(), ((Enum<?>) property.get()).name());
	}

	@Override
	@SuppressWarnings("unchecked")
	public void toProperty(Json parent, JSONObject current, Property property) {
		// The raw Class cast lets Enum.valueOf accept the wildcard type; a name that mType does
		// not declare makes valueOf throw IllegalArgumentException.
		property.set(Enum.valueOf((Class) mType, current.getString(property.getName())));
	}
}
