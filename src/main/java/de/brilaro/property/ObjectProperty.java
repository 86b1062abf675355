/*
 * Holds one named value and sends every write and read through optional hooks. A write passes the
 * before-write listeners, then interceptors that may replace or reject the value, then the store,
 * then observers and after-write listeners. A read passes the before-read and after-read
 * listeners. Hook exceptions are collected instead of stopping the pipeline. The first one is
 * rethrown once every stage has run, with the others attached as suppressed.
 */
package de.brilaro.property;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for object properties.
 *
 */
public class ObjectProperty<T> implements PropertyWrite<T>, Property<T> {
	private final Object mParent;
	private final String mName;
	/**
	 * Each hook list stays null until its first registration, and set and get skip that stage
	 * while it is null.
	 */
	private List<PropertyInterceptor<? super T>> mInterceptors;
	private T mValue;
	private List<PropertyAccessListener<? super T>> mAccessListener;
	private List<PropertyObserver<? super T>> mObservers;
	/**
	 * Raised while a write runs, so a set made by a hook during that write only stores the value.
	 */
	private boolean mDisableNotifications;

	public ObjectProperty(final Object parent, final String name, T initialValue) {
		mParent = parent;
		mName = name;
		mValue = initialValue;
	}

	/**
	 * Copies parent, name and value only, and no hooks. The value is read through get, so the
	 * source's read listeners fire.
	 */
	ObjectProperty(final ObjectProperty<T> p) {
		mParent = p.getParent();
		mName = p.getName();
		mValue = p.get();
	}

	@Override
	public void addAccessListener(final PropertyAccessListener<? super T> accessListener) {
		// The list is created once under a lock on this. A copy-on-write list lets set and get
		// iterate over a snapshot while hooks are added or removed.
		if (mAccessListener == null) {
			synchronized (this) {
				if (mAccessListener == null) {
					mAccessListener = new CopyOnWriteArrayList<>();
				}
			}
		}
		mAccessListener.add(accessListener);
	}

	@Override
	public void removeAccessListener(final PropertyAccessListener<? super T> accessListener) {
		if (mAccessListener != null) {
			mAccessListener.remove(accessListener);
		}
	}

	@Override
	public void addObserver(final PropertyObserver<? super T> observer) {
		if (mObservers == null) {
			synchronized (this) {
				if (mObservers == null) {
					mObservers = new CopyOnWriteArrayList<>();
				}
			}
		}
		mObservers.add(observer);
	}

	@Override
	public void removeObserver(final PropertyObserver<? super T> propertyObserver) {
		if (mObservers != null) {
			mObservers.remove(propertyObserver);
		}
	}

	@Override
	public void addInterceptor(final PropertyInterceptor<? super T> interceptor) {
		if (mInterceptors == null) {
			synchronized (this) {
				if (mInterceptors == null) {
					mInterceptors = new CopyOnWriteArrayList<>();
				}
			}
		}
		mInterceptors.add(interceptor);
	}

	@Override
	public void removeInterceptor(final PropertyInterceptor<? super T> interceptor) {
		if (mInterceptors != null) {
			mInterceptors.remove(interceptor);
		}
	}

	/**
	 * Example: with interceptor A returning 6 and B rejecting, set(5) keeps the old value,
	 * observers see old to old, and B's OutOfRangeException is thrown after the after-write
	 * listeners.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void set(final T value) throws OutOfRangeException {
		// This is a write made from a hook during another write, so it stores the value with no
		// listeners, interceptors or observers.
		if (mDisableNotifications) {
			mValue = value;
			return;
		}

		mDisableNotifications = true;
		try {
			T initialValue = mValue;
			T finalValue = value;
			boolean processedEvent = true;;
			Throwable recover = null;
			List<Throwable> suppressed = null;

			// onBeforeWrite support
			if (mAccessListener != null) {
				for (PropertyAccessListener<? super T> listener : mAccessListener) {
					try {
						// A listener exception is recorded and does not stop the write.
						listener.onBeforeWrite(this, mValue, finalValue);
					} catch (Throwable t) {
						if (recover == null) {
							recover = t;
						} else {
							if (suppressed == null) {
								suppressed = new ArrayList<>();
							}
							suppressed.add(t);
						}
					}
				}
			}

			// interceptor chain support
			if (mInterceptors != null) {
				Iterator<PropertyInterceptor<? super T>> iter = mInterceptors.iterator();
				T currentValue = finalValue;
				while (iter.hasNext()) {
					PropertyInterceptor<? super T> interceptor = iter.next();
					try {
						// Each interceptor receives the caller's value, not the previous
						// interceptor's result, so the last interceptor that accepts decides what
						// is stored.
						PropertyInterceptor.InterceptionResult res = interceptor.onAssign(this, mValue, value);
						if (res.isRejected()) {
							// The rejection is thrown inside the try, so it is caught below like
							// any other failure and the loop goes on.
							throw new OutOfRangeException("set value rejected by " + interceptor);
						} else {
							currentValue = (T) res.getValue();
						}
					} catch (Throwable t) {
						processedEvent = false; // if only one interceptor rejects,
// the value is not set at all
						if (recover == null) {
							recover = t;
						} else {
							if (suppressed == null) {
								suppressed = new ArrayList<>();
							}
							suppressed.add(t);
						}
					}
				}

				finalValue = currentValue;

			}

			if (processedEvent) {
				mValue = finalValue;
				//treat this as if we just have a setInternal
			} else {
				finalValue = mValue;
			}

			// onAfterWrite support
			if (mObservers != null) {
				// Observers run even when nothing was stored, and are then given the kept value. Their
				// exceptions are not caught and skip the after-write listeners.
				for (PropertyObserver<? super T> observer : mObservers) {
					observer.onAssigned(this, initialValue, finalValue);
				}
			}


			if (mAccessListener != null) {
				for (PropertyAccessListener<? super T> listener : mAccessListener) {
					try {
						listener.onAfterWrite(this, initialValue, finalValue);
					} catch (Throwable t) {
						if (recover == null) {
							recover = t;
						} else {
							if (suppressed == null) {
								suppressed = new ArrayList<>();
							}
							suppressed.add(t);
						}
					}
				}
			}

			// The stored value is not rolled back, so if only listeners failed, the new value
			// stays stored.
			if (recover != null) {
				if (suppressed != null) {
					for (Throwable s : suppressed) {
						recover.addSuppressed(s);
					}

				}
				throwUnchecked(recover);
			}
		} finally {
			// Reset even when a hook throws, so later writes run the full pipeline again.
			mDisableNotifications = false;
		}

	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void throwUnchecked(Throwable toThrow)
			throws T {
		// The cast is unchecked and erased at runtime, so checked throwables escape without a
		// throws clause.
		throw (T) toThrow;
	}

	protected void setInternal(T value) {
		mValue = value;
	}

	/**
	 * Runs the whole write pipeline again with the current value, so read listeners, interceptors
	 * and observers fire although nothing changed.
	 */
	@Override
	public void invalidate() {
		set(get());
	}

	@Override
	public boolean isPresent() {
		return get() != null;
	}

	@Override
	public boolean isEmpty() {
		return get() == null;
	}

	@Override
	public Object getParent() {
		return mParent;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public T get() {
		if (mAccessListener != null) {
			Throwable recover = null;
			List<Throwable> suppressed = null;

			for (PropertyAccessListener<? super T> listener : mAccessListener) {
				try {
					listener.onBeforeRead(this, mValue);
				} catch (Throwable t) {
					if (recover == null) {
						recover = t;
					} else {
						if (suppressed == null) {
							suppressed = new ArrayList<>();
						}
						suppressed.add(t);
					}
				}
			}

			// Read after the before-read listeners, so a value they set is what gets returned.
			T tmp = mValue;

			for (PropertyAccessListener<? super T> listener : mAccessListener) {
				try {
					listener.onAfterRead(this, tmp);
				} catch (Throwable t) {
					if (recover == null) {
						recover = t;
					} else {
						if (suppressed == null) {
							suppressed = new ArrayList<>();
						}
						suppressed.add(t);
					}
				}
			}

			if (recover != null) {
				if (suppressed != null) {
					for (Throwable s : suppressed) {
						recover.addSuppressed(s);
					}
				}
				throwUnchecked(recover);
			}

			return tmp;
		}
		return mValue;
	}

	/**
	 * Compares class, name and the raw value, without read listeners and ignoring parent. The hash
	 * depends on the value, so it changes with each write.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ObjectProperty<?> that = (ObjectProperty<?>) o;

		if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
		if (mValue != null ? !mValue.equals(that.mValue) : that.mValue != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = mName != null ? mName.hashCode() : 0;
		result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Goes through get, so read listeners fire, and a null value gives "null".
		return get() + "";
	}
}
