package de.brilaro.property;

/**
 * Told before and after each read and write of a property; every hook does nothing unless
 * overridden.
 */
public interface PropertyAccessListener<T> {
	default void onBeforeRead(PropertyRead<? extends T> property, T value) {
	}

	default void onAfterRead(PropertyRead<? extends T> property, T value) {
	}

	default void onBeforeWrite(PropertyRead<? extends T> property, T oldValue, T newValue) {
	}

	default void onAfterWrite(PropertyRead<? extends T> property, T oldValue, T newValue) {
	}
}
