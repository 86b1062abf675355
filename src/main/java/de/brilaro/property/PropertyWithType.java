package de.brilaro.property;

import java.lang.reflect.Type;

/**
 * A property that knows the type it was declared with.
 */
public interface PropertyWithType<T> extends PropertyRead<T> {
	/**
	 * The raw class of the value, e.g. List for a List&lt;Integer&gt; property.
	 */
	Class<?> getDeclaredClass();

	/**
	 * The full type of the value, with its type arguments.
	 */
	Type getDeclaredType();
}
