/*
 * Static helpers that forward the empty and read-only list views to java.util.Collections, find an
 * array element by equality, and map a collection into a new ArrayList in iteration order.
 */
package std;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collection helpers.
 */
public final class Collections {

    private Collections() {
    }

    public static <T> List<T> emptyList() {
        return java.util.Collections.emptyList();
    }

    public static <T> List<T> unmodifiableList(List<? extends T> list) {
        return java.util.Collections.unmodifiableList(list);
    }

    /**
     * The index of the first element equal to the given one, or -1.
     */
    public static <T> int indexOf(T[] array, T element) {
        for (int i = 0; i < array.length; i++) {
            // Objects.equals lets a null element match a null search value without a
            // NullPointerException.
            if (java.util.Objects.equals(array[i], element)) {
                return i;
            }
        }
        return -1;
    }

    public static <R, T> List<R> map(Collection<? extends T> src, Function<? extends R, ? super T> fn) {
        List<R> res = new ArrayList<>(src.size());
        for (T t : src) {
            res.add(fn.apply(t));
        }
        return res;
    }
}
