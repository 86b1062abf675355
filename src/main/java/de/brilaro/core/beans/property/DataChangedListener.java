package de.brilaro.core.beans.property;

/**
 * Told when the value of an observable value has been changed in place.
 */
@Deprecated
public interface DataChangedListener<T> {
	void onDataChanged(ObservableValue<? extends T> source, T value);
}
