package de.brilaro.property;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The properties of an object by name: every public method without arguments that returns a
 * {@link PropertyRead}. A property whose value itself has properties is a group, reachable as a
 * nested set.
 */
public final class PropertySet implements Iterable<PropertyRead> {
	private final Map<String, PropertyRead> mProperties;

	private PropertySet(Map<String, PropertyRead> properties) {
		mProperties = properties;
	}

	public static PropertySet create(Object bean) {
		Map<String, PropertyRead> props = new LinkedHashMap<>();
		for (Method m : bean.getClass().getMethods()) {
			if (m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers()) && PropertyRead.class.isAssignableFrom(m.getReturnType())) {
				try {
					m.setAccessible(true);
					PropertyRead p = (PropertyRead) m.invoke(bean);
					if (p != null) {
						props.put(p.getName() != null ? p.getName() : m.getName(), p);
					}
				} catch (IllegalAccessException | InvocationTargetException e) {
					throw new IllegalArgumentException("cannot read " + m, e);
				}
			}
		}
		return new PropertySet(props);
	}

	/**
	 * The property, or null.
	 */
	public PropertyRead getProperty(String name) {
		return mProperties.get(name);
	}

	/**
	 * The property of a group, or null.
	 */
	public PropertyRead getProperty(String group, String name) {
		PropertySet g = getPropertySet(group);
		return g == null ? null : g.getProperty(name);
	}

	/**
	 * The group's properties, or null if the property is no group.
	 */
	public PropertySet getPropertySet(String name) {
		PropertyRead p = mProperties.get(name);
		Object v = p == null ? null : p.get();
		if (v == null || !hasProperties(v.getClass())) {
			return null;
		}
		return create(v);
	}

	private static boolean hasProperties(Class<?> c) {
		for (Method m : c.getMethods()) {
			if (m.getParameterCount() == 0 && PropertyRead.class.isAssignableFrom(m.getReturnType())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the other set has equal values in the properties of the given name: its own and
	 * those in each of its groups.
	 */
	public boolean equalsPropertySet(PropertySet other, String propertyName) {
		for (Map.Entry<String, PropertyRead> e : other.mProperties.entrySet()) {
			PropertyRead p = e.getValue();
			String name = e.getKey();
			PropertySet group = other.getPropertySet(name);
			if (group != null) {
				PropertySet mine = getPropertySet(name);
				if (mine == null || !mine.equalsPropertySet(group, propertyName)) {
					return false;
				}
			} else if (name.equals(propertyName)) {
				PropertyRead mine = getProperty(propertyName);
				if (mine == null || !Objects.equals(mine.get(), p.get())) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public Iterator<PropertyRead> iterator() {
		return mProperties.values().iterator();
	}
}
