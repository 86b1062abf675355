/*
 * Static helpers that walk an Iterable or Collection once and build a fresh ArrayList,
 * LinkedHashSet or LinkedHashMap. Results keep the input's order and can be changed without
 * touching the input. emptyList is the exception: it returns the shared immutable empty list. The
 * class name shadows java.util.Collections, which is why that class is written fully qualified.
 */
package de.brilaro.core.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Helpers on collections; results are new lists, sets or maps in the input's order.
 */
public final class Collections {
	private Collections() {
	}

	public static <T> List<T> emptyList() {
		return java.util.Collections.emptyList();
	}

	@SafeVarargs
	public static <T> List<T> asList(T... values) {
		// Copies into an ArrayList so the result can grow, whereas Arrays.asList is fixed in size
		// over the array.
		return new ArrayList<>(Arrays.asList(values));
	}

	public static <T> List<T> newList(Collection<? extends T> values) {
		return new ArrayList<>(values);
	}

	public static <T> Set<T> asSet(Collection<? extends T> values) {
		// Duplicates collapse to their first occurrence, which keeps its position.
		return new LinkedHashSet<>(values);
	}

	public static <T, R> List<R> map(Iterable<T> values, Function<? super T, ? extends R> fn) {
		List<R> res = new ArrayList<>();
		for (T v : values) {
			res.add(fn.apply(v));
		}
		return res;
	}

	public static <T, R> List<R> flatMap(Iterable<T> values, Function<? super T, ? extends Collection<? extends R>> fn) {
		List<R> res = new ArrayList<>();
		for (T v : values) {
			res.addAll(fn.apply(v));
		}
		return res;
	}

	public static <T> List<T> filter(Iterable<T> values, Predicate<? super T> test) {
		List<T> res = new ArrayList<>();
		for (T v : values) {
			if (test.test(v)) {
				res.add(v);
			}
		}
		return res;
	}

	public static <T> List<T> filterNotNull(Iterable<T> values) {
		return filter(values, v -> v != null);
	}

	/**
	 * The first value that passes, or null.
	 */
	public static <T> T first(Iterable<T> values, Predicate<? super T> test) {
		for (T v : values) {
			if (test.test(v)) {
				return v;
			}
		}
		// Also reached when nothing passes; a passing null value likewise returns null, so the two
		// cases look the same.
		return null;
	}

	public static <T> boolean any(Iterable<T> values, Predicate<? super T> test) {
		for (T v : values) {
			if (test.test(v)) {
				return true;
			}
		}
		return false;
	}

	public static <T> boolean all(Iterable<T> values, Predicate<? super T> test) {
		for (T v : values) {
			if (!test.test(v)) {
				return false;
			}
		}
		// An empty input returns true, as no value can fail.
		return true;
	}

	public static <T> List<T> concat(Collection<? extends T> a, Collection<? extends T> b) {
		List<T> res = new ArrayList<>(a);
		res.addAll(b);
		return res;
	}

	/**
	 * Adds the value unless it is null.
	 */
	public static <T> void addIfNotNull(Collection<? super T> to, T value) {
		if (value != null) {
			to.add(value);
		}
	}

	/**
	 * Each key with the value the function gives for it.
	 */
	public static <K, V> Map<K, V> associateWith(Iterable<K> keys, Function<? super K, ? extends V> fn) {
		Map<K, V> res = new LinkedHashMap<>();
		for (K k : keys) {
			// A repeated key keeps its first position but ends up with the value from its last
			// call.
			res.put(k, fn.apply(k));
		}
		return res;
	}

	public static String toString(Iterable<?> values) {
		StringBuilder sb = new StringBuilder("[");
		for (Object v : values) {
			// A length beyond the opening bracket means a value was already written, so a
			// separator is due: two values give [a, b], none gives [].
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(v);
		}
		return sb.append(']').toString();
	}
}
