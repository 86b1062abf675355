/*
 * Holds a bean reference, a name, a declared type and a value that are all fixed at construction.
 * The getters return them unchanged, and there is no setter and no listener support.
 */
package de.brilaro.core.beans.property;

/**
 * a read only property that only wraps a given value.
 */
@Deprecated
public final class ObjectPropertyReadOnly<T> implements ReadOnlyProperty<T>, PropertyTyped<T> {
	private final Object mParent;
	private final String mName;
	private final T mValue;
	private final Class<T> mType;

	/**
	 * Arguments are stored as given, with no null or type checks.
	 */
	public ObjectPropertyReadOnly(Object parent, String name, Class<T> c, T value) {
		mParent = parent;
		mName = name;
		mValue = value;
		mType = c;
	}

	@Override
	public Object getBean() {
		return mParent;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public T getValue() {
		return mValue;
	}

	@Override
	public Class<T> getType() {
		return mType;
	}

}
