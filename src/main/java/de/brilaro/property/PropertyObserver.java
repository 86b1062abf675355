package de.brilaro.property;

/**
 * Told after a value has been assigned to a property.
 */
public interface PropertyObserver<T> {
	void onAssigned(PropertyRead<? extends T> property, T oldValue, T newValue);
}
