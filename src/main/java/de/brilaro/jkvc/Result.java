package de.brilaro.jkvc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * The stored fields of one key.
 */
public class Result {
	private final Map<String, Serializable> mFields;

	Result(Map<String, Serializable> fields) {
		mFields = fields;
	}

	/**
	 * The field, or null if it is not there.
	 */
	public Object getObject(String name) {
		return mFields.get(name);
	}

	/**
	 * @throws KVCException if the field is missing or no number
	 */
	public long getLong(String name) {
		return number(name).longValue();
	}

	public int getInteger(String name) {
		return number(name).intValue();
	}

	private Number number(String name) {
		Object v = mFields.get(name);
		if (!(v instanceof Number)) {
			throw new KVCException("no number stored as " + name);
		}
		return (Number) v;
	}

	/**
	 * @throws KVCException if no binary data is stored as the name
	 */
	public InputStream getBinaryStream(String name) {
		Object v = mFields.get(name);
		if (!(v instanceof byte[])) {
			throw new KVCException("no binary data stored as " + name);
		}
		return new ByteArrayInputStream((byte[]) v);
	}
}
