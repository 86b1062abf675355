package de.brilaro.core.json;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered sequence of JSON values; getters work as in {@link JSONObject}.
 */
public class JSONArray implements Iterable<Object> {

	private final List<Object> mList = new ArrayList<>();

	public JSONArray() {
	}

	public JSONArray(String json) {
		Object v = new JSONTokener(json).parseAll();
		if (!(v instanceof JSONArray)) {
			throw new JSONException("not a JSON array");
		}
		mList.addAll(((JSONArray) v).mList);
	}

	public JSONArray(Collection<?> values) {
		if (values != null) {
			for (Object v : values) {
				mList.add(JSONObject.wrap(v));
			}
		}
	}

	/**
	 * The elements of an array (also of primitives).
	 */
	public JSONArray(Object array) {
		if (array == null || !array.getClass().isArray()) {
			throw new JSONException("not an array: " + array);
		}
		int n = Array.getLength(array);
		for (int i = 0; i < n; i++) {
			put(Array.get(array, i));
		}
	}

	public int length() {
		return mList.size();
	}

	public JSONArray put(Object value) {
		JSONObject.checkNumber(value);
		mList.add(JSONObject.wrap(value));
		return this;
	}

	public JSONArray put(boolean value) {
		return put((Object) value);
	}

	public JSONArray put(int value) {
		return put((Object) value);
	}

	public JSONArray put(long value) {
		return put((Object) value);
	}

	public JSONArray put(double value) {
		return put((Object) value);
	}

	/**
	 * Sets the value at the index; the array grows with nulls up to it.
	 */
	public JSONArray put(int index, Object value) {
		if (index < 0) {
			throw new JSONException("index " + index + " not found");
		}
		JSONObject.checkNumber(value);
		while (mList.size() <= index) {
			mList.add(JSONObject.NULL);
		}
		mList.set(index, JSONObject.wrap(value));
		return this;
	}

	public Object remove(int index) {
		return index >= 0 && index < mList.size() ? mList.remove(index) : null;
	}

	public Object opt(int index) {
		return index >= 0 && index < mList.size() ? mList.get(index) : null;
	}

	public Object get(int index) {
		Object v = opt(index);
		if (v == null) {
			throw new JSONException("JSONArray[" + index + "] not found");
		}
		return v;
	}

	public boolean isNull(int index) {
		Object v = opt(index);
		return v == null || v == JSONObject.NULL;
	}

	public String getString(int index) {
		Object v = get(index);
		if (v instanceof String) {
			return (String) v;
		}
		throw typeError(index, "a string");
	}

	public String optString(int index) {
		return optString(index, "");
	}

	public String optString(int index, String fallback) {
		Object v = opt(index);
		return v == null || v == JSONObject.NULL ? fallback : v.toString();
	}

	public boolean getBoolean(int index) {
		Boolean b = JSONObject.toBoolean(get(index));
		if (b == null) {
			throw typeError(index, "a boolean");
		}
		return b;
	}

	public double getDouble(int index) {
		Number n = JSONObject.toNumber(get(index));
		if (n == null) {
			throw typeError(index, "a number");
		}
		return n.doubleValue();
	}

	public int getInt(int index) {
		Number n = JSONObject.toNumber(get(index));
		if (n == null) {
			throw typeError(index, "an int");
		}
		return n.intValue();
	}

	public long getLong(int index) {
		Number n = JSONObject.toNumber(get(index));
		if (n == null) {
			throw typeError(index, "a long");
		}
		return n.longValue();
	}

	public JSONObject getJSONObject(int index) {
		Object v = get(index);
		if (v instanceof JSONObject) {
			return (JSONObject) v;
		}
		throw typeError(index, "a JSONObject");
	}

	public JSONObject optJSONObject(int index) {
		Object v = opt(index);
		return v instanceof JSONObject ? (JSONObject) v : null;
	}

	public JSONArray getJSONArray(int index) {
		Object v = get(index);
		if (v instanceof JSONArray) {
			return (JSONArray) v;
		}
		throw typeError(index, "a JSONArray");
	}

	public JSONArray optJSONArray(int index) {
		Object v = opt(index);
		return v instanceof JSONArray ? (JSONArray) v : null;
	}

	@Override
	public Iterator<Object> iterator() {
		return mList.iterator();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, 0, 0);
		return sb.toString();
	}

	public String toString(int indentFactor) {
		StringBuilder sb = new StringBuilder();
		write(sb, indentFactor, 0);
		return sb.toString();
	}

	void write(StringBuilder sb, int indentFactor, int indent) {
		sb.append('[');
		for (int i = 0; i < mList.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			JSONObject.newline(sb, indentFactor, indent + indentFactor);
			JSONObject.writeValue(sb, mList.get(i), indentFactor, indent + indentFactor);
		}
		if (!mList.isEmpty()) {
			JSONObject.newline(sb, indentFactor, indent);
		}
		sb.append(']');
	}

	private static JSONException typeError(int index, String what) {
		return new JSONException("JSONArray[" + index + "] is not " + what);
	}
}
