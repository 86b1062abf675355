package de.brilaro.property;

import java.util.List;

/**
 * A property holding a list, whose elements can be walked directly (none if the list is null).
 */
public interface PropertyList<T> extends Property<List<T>>, Iterable<T> {
}
