/*
 * Combines read-only access, writing and assignment listeners into one read-write property type.
 */
package de.brilaro.core.beans.property;

@Deprecated
public interface Property<T> extends ReadOnlyProperty<T>, WriteableValue<T>, ObservableValue<T> {
}
