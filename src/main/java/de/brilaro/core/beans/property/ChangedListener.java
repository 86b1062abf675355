package de.brilaro.core.beans.property;

/**
 * Told when the value of an observable value has been replaced; M is the kind of modification.
 */
@Deprecated
public interface ChangedListener<T, M> {
	void onChanged(ObservableValue<? extends T> source, T oldValue, T newValue);
}
