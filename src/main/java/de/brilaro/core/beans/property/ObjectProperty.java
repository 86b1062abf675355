/*
 * Holds one value in a volatile field, so other threads see the latest assignment, and tells
 * AssignedListeners when setValue stores a different instance. The listeners live in a
 * copy-on-write list, so adding or removing one during a notification does not disturb the loop
 * already running.
 */
package de.brilaro.core.beans.property;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A property holding one value; replacing the value (by another instance) tells the
 * {@link AssignedListener}s.
 */
@Deprecated
public class ObjectProperty<T> implements Property<T> {
	private final Object mBean;
	private final String mName;
	private volatile T mValue;
	private final CopyOnWriteArrayList<AssignedListener<? super T>> mListeners = new CopyOnWriteArrayList<>();

	public ObjectProperty() {
		this(null, null, null);
	}

	public ObjectProperty(T value) {
		this(null, null, value);
	}

	public ObjectProperty(Object bean, String name) {
		this(bean, name, null);
	}

	public ObjectProperty(Object bean, String name, T value) {
		mBean = bean;
		mName = name;
		mValue = value;
	}

	@Override
	public Object getBean() {
		return mBean;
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
	public void setValue(T newValue) {
		T old = mValue;
		mValue = newValue;
		// Compares by identity, not equals. Setting an equal but distinct object still notifies;
		// setting the same instance again, or null over null, does not.
		if (old != newValue) {
			for (AssignedListener<? super T> l : mListeners) {
				l.onAssigned(this, old, newValue);
			}
		}
	}

	@Override
	public void addListener(AssignedListener<? super T> listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeListener(AssignedListener<? super T> listener) {
		mListeners.remove(listener);
	}
}
