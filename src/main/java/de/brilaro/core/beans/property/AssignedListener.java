package de.brilaro.core.beans.property;

/**
 * Told when the value of an observable value has been replaced.
 */
@Deprecated
public interface AssignedListener<T> {
	void onAssigned(ObservableValue<? extends T> source, T oldValue, T newValue);
}
