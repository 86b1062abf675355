package de.brilaro.core.beans.property;

/**
 * Per the method doc, returning false vetoes the assignment, so the old value stays.
 */
@Deprecated
public interface PropertyInterceptor<T> {
	/**
	 * @return true, if the assign should be performed, otherwise false
	 */
	boolean onInterceptAssignEvent(ObservableValue<? extends T> sourceProperty, T oldValue, T newValue);
}
