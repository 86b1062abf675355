package de.brilaro.jkvc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The named fields of one value to store: objects (serializable), numbers and binary data.
 */
public class Entry {
	final HashMap<String, Serializable> mFields = new HashMap<>();

	public Entry setObject(String name, Object value) {
		if (value != null && !(value instanceof Serializable)) {
			throw new KVCException(name + " is not serializable: " + value.getClass());
		}
		mFields.put(name, (Serializable) value);
		return this;
	}

	public Entry setLong(String name, long value) {
		mFields.put(name, value);
		return this;
	}

	/**
	 * Reads the stream to its end now; the stream is not closed.
	 */
	public Entry setBinaryStream(String name, InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[16 * 1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			mFields.put(name, out.toByteArray());
		} catch (IOException e) {
			throw new KVCException("cannot read " + name, e);
		}
		return this;
	}

	Map<String, Serializable> fields() {
		return mFields;
	}
}
