package de.brilaro.core.collections;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Properties;
import de.brilaro.property.serializer.json.Json;

/**
 * Settings as text values by key, with defaults that are not stored, read from and written to a
 * file (Java properties format, UTF-8) by {@link #commit()}.
 */
public class TypedMap {
	private final File mFile;
	private final Map<String, Entry> mEntries = new TreeMap<>();

	/**
	 * A map that is not stored.
	 */
	public TypedMap() {
		mFile = null;
	}

	/**
	 * Reads the file if it exists.
	 */
	public TypedMap(File file) throws IOException {
		mFile = file;
		if (file.exists()) {
			java.util.Properties p = new java.util.Properties();
			try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				p.load(in);
			}
			for (String key : p.stringPropertyNames()) {
				getEntry(key).setValue(p.getProperty(key));
			}
		}
	}

	/**
	 * A copy with the same values, defaults and file.
	 */
	public static TypedMap copy(TypedMap source) {
		TypedMap copy = source.mFile == null ? new TypedMap() : new TypedMap(source.mFile, true);
		synchronized (source) {
			for (Map.Entry<String, Entry> e : source.mEntries.entrySet()) {
				Entry c = copy.getEntry(e.getKey());
				c.mValue = e.getValue().mValue;
				c.mDefault = e.getValue().mDefault;
			}
		}
		return copy;
	}

	private TypedMap(File file, boolean unread) {
		mFile = file;
	}

	/**
	 * The entry of the key, created empty if there is none.
	 */
	public synchronized Entry getEntry(String key) {
		Entry e = mEntries.get(key);
		if (e == null) {
			e = new Entry();
			mEntries.put(key, e);
		}
		return e;
	}

	/**
	 * The keys that have an entry, sorted.
	 */
	public synchronized java.util.List<String> keys() {
		return new java.util.ArrayList<>(mEntries.keySet());
	}

	public void put(String key, String value) {
		getEntry(key).setValue(value);
	}

	/**
	 * Drops the value of the key (its default stays).
	 */
	public void remove(String key) {
		getEntry(key).setValue(null);
	}

	/**
	 * Writes all set values to the file.
	 */
	public synchronized void commit() throws IOException {
		if (mFile == null) {
			throw new IOException("this map has no file");
		}
		java.util.Properties p = new java.util.Properties();
		for (Map.Entry<String, Entry> e : mEntries.entrySet()) {
			if (e.getValue().mValue != null) {
				p.setProperty(e.getKey(), e.getValue().mValue);
			}
		}
		File parent = mFile.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		File tmp = new File(mFile.getPath() + ".tmp");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
			p.store(out, null);
		}
		if (!tmp.renameTo(mFile)) {
			mFile.delete();
			if (!tmp.renameTo(mFile)) {
				throw new IOException("cannot write " + mFile);
			}
		}
	}

	/**
	 * A properties object (see {@link Properties}) stored as JSON under the class name.
	 */
	public PropertiesEntry getProperties(Class<?> type) {
		return new PropertiesEntry(type, getEntry(type.getName()));
	}

	public static class Entry {
		private volatile String mValue;
		private volatile String mDefault;

		/**
		 * The set value, or null.
		 */
		public String getValue() {
			return mValue;
		}

		/**
		 * null clears the value.
		 */
		public void setValue(String value) {
			mValue = value;
		}

		public void setDefaultValue(String value) {
			mDefault = value;
		}

		/**
		 * The value, else the default.
		 */
		public String getDerivedValue() {
			return mValue != null ? mValue : mDefault;
		}

		/**
		 * The derived value as boolean ("true" in any case), null if there is none.
		 */
		public Boolean getBoolean() {
			String v = getDerivedValue();
			return v == null ? null : Boolean.valueOf(v.trim());
		}

		public boolean getBoolean(boolean fallback) {
			Boolean b = getBoolean();
			return b == null ? fallback : b;
		}

		public void setBoolean(boolean value) {
			setValue(Boolean.toString(value));
		}

		/**
		 * The derived value as int, null if there is none or it is no number.
		 */
		public Integer getInteger() {
			String v = getDerivedValue();
			try {
				return v == null ? null : Integer.valueOf(v.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}

		public int getInteger(int fallback) {
			Integer i = getInteger();
			return i == null ? fallback : i;
		}

		public void setInteger(int value) {
			setValue(Integer.toString(value));
		}
	}

	/**
	 * A properties object whose set values are stored in an entry; values not stored come from the
	 * defaults.
	 */
	public static class PropertiesEntry {
		private final Class<?> mType;
		private final Entry mEntry;
		private Object mDefaults;

		PropertiesEntry(Class<?> type, Entry entry) {
			mType = type;
			mEntry = entry;
		}

		/**
		 * The defaults: those set, else the ones the class declares.
		 */
		public Object getDefaults() {
			return mDefaults != null ? mDefaults : Properties.autoImplement(mType);
		}

		public void setDefaults(Object defaults) {
			mDefaults = defaults;
		}

		/**
		 * The defaults with the stored values over them.
		 */
		public Object load() {
			JSONObject merged = Json.getInstance().toJson(getDefaults());
			String stored = mEntry.getValue();
			if (stored != null) {
				JSONObject s = new JSONObject(stored);
				for (String key : s.keySet()) {
					merged.put(key, s.get(key));
				}
			}
			return Json.getInstance().create(mType, merged);
		}
	}
}
