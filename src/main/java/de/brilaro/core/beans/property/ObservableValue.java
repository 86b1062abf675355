package de.brilaro.core.beans.property;

@Deprecated
public interface ObservableValue<T> {
	/**
	 * this must be immutable
	 */
	String getName();

	/**
	 * Returns the current value of this observable value.
	 */
	T getValue();

	/**
	 * Sets the value of this observable value.
	 */
	void setValue(T newValue);

	/**
	 * Listeners accept a supertype of T, so one listener can serve properties of several value
	 * types.
	 */
	void addListener(AssignedListener<? super T> listener);

	void removeListener(AssignedListener<? super T> listener);

}
