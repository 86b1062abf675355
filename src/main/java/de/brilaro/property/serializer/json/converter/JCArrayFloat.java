/*
 * Converts a float array property to a JSON array of numbers under the property's name, and back,
 * copying through a plain float[] in both directions.
 */
package de.brilaro.property.serializer.json.converter;

import java.util.Collections;
import java.util.List;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import std.ArrayFloat;

/**
 * Stores a {@link ArrayFloat} as a JSON array of numbers.
 */
public class JCArrayFloat implements JsonConverter {
	@Override
	public List<Class<?>> getConvertibles() {
		return Collections.<Class<?>>singletonList(ArrayFloat.class);
	}

	@Override
	public void toJson(Json parent, Property property, JSONObject current) {
		ArrayFloat a = (ArrayFloat) property.get();
		// The buffer is sized from the array's own size, so getValues fills every slot.
		float[] values = new float[a.size()];
		a.getValues(values);
		current.put(property.getName(), new JSONArray(values));
	}

	@Override
	public void toProperty(Json parent, JSONObject current, Property property) {
		JSONArray arr = current.getJSONArray(property.getName());
		float[] values = new float[arr.length()];
		for (int i = 0; i < values.length; i++) {
			// JSON numbers are read as doubles and narrowed to float, so an entry of 1.5 becomes
			// 1.5f.
			values[i] = (float) arr.getDouble(i);
		}
		property.set(ArrayFloat.fromValues(values));
	}
}
