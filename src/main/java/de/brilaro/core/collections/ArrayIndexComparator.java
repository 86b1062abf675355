package de.brilaro.core.collections;

import java.util.Comparator;

/**
 * Orders values by their position in a priority array; values not in it come last, in natural
 * order.
 */
public final class ArrayIndexComparator {
	private ArrayIndexComparator() {
	}

	public static Comparator<Integer> of(final int[] priorities) {
		return (a, b) -> {
			int ia = indexOf(priorities, a);
			int ib = indexOf(priorities, b);
			if (ia != ib) {
				return Integer.compare(ia, ib);
			}
			return Integer.compare(a, b);
		};
	}

	private static int indexOf(int[] values, int v) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == v) {
				return i;
			}
		}
		return Integer.MAX_VALUE;
	}
}
