/*
 * Converts list properties to JSON arrays and back. Writing turns properties objects into nested
 * JSON through the Json parent and enums into their names, and passes other elements as they are.
 * Reading takes the element class from the property's declared generic type and chooses, per
 * entry, how to rebuild it: null, nested object via the parent, enum, number, boolean or string.
 * For Id, Path, Byte, Short and List, it hands a temporary Element property to the parent's
 * converter for that class.
 */
package de.brilaro.property.serializer.json.converter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.property.ObjectProperty;
import de.brilaro.property.PropertiesAccessor;
import de.brilaro.property.Property;
import de.brilaro.property.PropertyList;
import de.brilaro.property.PropertyWithType;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Stores a list as a JSON array. Elements that are properties objects become JSON objects; the
 * others are stored as JSON values and read back as the element type the property declares.
 */
public class JCList implements JsonConverter {
	@Override
	public List<Class<?>> getConvertibles() {
		return Arrays.<Class<?>>asList(PropertyList.class, List.class, ArrayList.class);
	}

	@Override
	public void toJson(Json parent, Property property, JSONObject current) {
		JSONArray arr = new JSONArray();
		for (Object o : (List<?>) property.get()) {
			if (o instanceof PropertiesAccessor) {
				arr.put(parent.toJson(o));
			} else if (o instanceof Enum) {
				arr.put(((Enum<?>) o).name());
			} else {
				arr.put(o);
			}
		}
		current.put(property.getName(), arr);
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void toProperty(Json parent, JSONObject current, Property property) {
		// Without a declared parameterized type the element class is Object, and entries fall
		// through to be added as JSON gives them.
		Class<?> element = elementClass(property);
		JSONArray arr = current.getJSONArray(property.getName());
		List<Object> list = new ArrayList<>(arr.length());
		for (int i = 0; i < arr.length(); i++) {
			Object v = arr.get(i);
			// JSONObject.NULL is the JSON null marker and maps back to a null element.
			if (v == JSONObject.NULL) {
				list.add(null);
			} else if (v instanceof JSONObject) {
				list.add(parent.create(element, (JSONObject) v));
			} else if (element.isEnum()) {
				list.add(Enum.valueOf((Class) element, arr.getString(i)));
			} else if (element == Integer.class) {
				list.add(arr.getInt(i));
			} else if (element == Long.class) {
				list.add(arr.getLong(i));
			} else if (element == Float.class) {
				list.add((float) arr.getDouble(i));
			} else if (element == Double.class) {
				list.add(arr.getDouble(i));
			} else if (element == Boolean.class) {
				list.add(arr.getBoolean(i));
			} else if (element == String.class) {
				list.add(arr.getString(i));
			} else if (Arrays.asList(Id.class, Path.class, Byte.class, Short.class, List.class).contains(element)) {
				// The casts hold because this branch is reached only when elementClass found a
				// parameterized declared type. Element keeps the full type argument, such as
				// List<Integer> inside List<List<Integer>>, so the delegated converter can see it.
				Element e = new Element(((ParameterizedType) ((PropertyWithType<?>) property).getDeclaredType()).getActualTypeArguments()[0]);
				// The entry is wrapped in a one-key object under the Element's own name, which is
				// the key the converter reads, and the rebuilt value is then taken from the
				// Element.
				parent.getConverter(element).toProperty(parent, new JSONObject().put(e.getName(), v), e);
				list.add(e.get());
			} else {
				list.add(v);
			}
		}
		property.set(list);
	}

	/**
	 * Returns the raw class of the first type argument: Integer for List<Integer>, List for
	 * List<List<Integer>>; wildcards and type variables give Object.
	 */
	private static Class<?> elementClass(Property property) {
		if (property instanceof PropertyWithType) {
			Type t = ((PropertyWithType<?>) property).getDeclaredType();
			if (t instanceof ParameterizedType) {
				Type e = ((ParameterizedType) t).getActualTypeArguments()[0];
				if (e instanceof Class) {
					return (Class<?>) e;
				}
				if (e instanceof ParameterizedType) {
					return (Class<?>) ((ParameterizedType) e).getRawType();
				}
			}
		}
		return Object.class;
	}

	/**
	 * One element of a list, read by the converter of its declared type.
	 */
	private static final class Element extends ObjectProperty<Object> implements PropertyWithType<Object> {
		private final Type mType;

		Element(Type type) {
			super(null, "element", null);
			mType = type;
		}

		@Override
		public Class<?> getDeclaredClass() {
			return mType instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) mType).getRawType() : (Class<?>) mType;
		}

		@Override
		public Type getDeclaredType() {
			return mType;
		}
	}
}
