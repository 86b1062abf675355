package de.brilaro.property;

/**
 * A property that can also be assigned; interceptors may change or reject an assigned value.
 */
public interface PropertyWrite<T> extends PropertyRead<T> {
	void set(T value) throws OutOfRangeException;

	/**
	 * Assigns the current value again, so observers and listeners are told.
	 */
	void invalidate();

	void addInterceptor(PropertyInterceptor<? super T> interceptor);

	void removeInterceptor(PropertyInterceptor<? super T> interceptor);
}
