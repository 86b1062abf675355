/*
 * A collection of typed properties addressed by name that can be iterated, copied to a list, and
 * asked for a value by name and class.
 */
package de.brilaro.core.beans.property;

import java.util.List;

@Deprecated
public interface Properties extends Iterable<PropertyTyped<?>> {
	PropertyTyped<?> getProperty(String name);

	void putProperty(PropertyTyped<?> val);

	PropertyTyped<?> removeProperty(String name);

	List<PropertyTyped<?>> asList();

	<T> T getPropertyValue(String name, Class<T> cls);
}
