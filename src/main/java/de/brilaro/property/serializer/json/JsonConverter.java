package de.brilaro.property.serializer.json;

import java.util.List;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;

/**
 * Writes properties of some value types to JSON and reads them back.
 */
public interface JsonConverter {
	/**
	 * The value classes this converter handles.
	 */
	List<Class<?>> getConvertibles();

	/**
	 * Puts the property's value into {@code current} under the property's name.
	 */
	void toJson(Json parent, Property property, JSONObject current);

	/**
	 * Sets the property from the value under its name in {@code current}.
	 */
	void toProperty(Json parent, JSONObject current, Property property);
}
