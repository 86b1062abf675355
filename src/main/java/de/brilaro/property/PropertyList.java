package de.brilaro.property;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A property holding a list, whose elements can be walked directly (none if the list is null).
 * As a collection it reads and changes the list it holds; isEmpty stays the property's (no list).
 */
public interface PropertyList<T> extends Property<List<T>>, Collection<T> {

	default List<T> list() {
		List<T> l = get();
		return l == null ? Collections.<T>emptyList() : l;
	}

	@Override
	default int size() {
		return list().size();
	}

	@Override
	default boolean contains(Object o) {
		return list().contains(o);
	}

	@Override
	default boolean containsAll(Collection<?> c) {
		return list().containsAll(c);
	}

	@Override
	default Object[] toArray() {
		return list().toArray();
	}

	@Override
	default <A> A[] toArray(A[] a) {
		return list().toArray(a);
	}

	@Override
	default boolean add(T e) {
		return list().add(e);
	}

	@Override
	default boolean remove(Object o) {
		return list().remove(o);
	}

	@Override
	default boolean addAll(Collection<? extends T> c) {
		return list().addAll(c);
	}

	@Override
	default boolean removeAll(Collection<?> c) {
		return list().removeAll(c);
	}

	@Override
	default boolean retainAll(Collection<?> c) {
		return list().retainAll(c);
	}

	@Override
	default void clear() {
		list().clear();
	}
}
