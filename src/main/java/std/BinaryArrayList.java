package std;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.RandomAccess;

/**
 * A list kept sorted by a comparator, searched by binary search. Elements that compare equal
 * stand for the same key.
 */
public class BinaryArrayList<T> extends AbstractList<T> implements RandomAccess {

    private final List<T> mList;
    private final Comparator<? super T> mComparator;

    private BinaryArrayList(List<T> backing, Comparator<? super T> comparator, boolean unused) {
        mList = backing;
        mComparator = comparator;
    }

    public BinaryArrayList(int capacity, Comparator<? super T> comparator) {
        this(new ArrayList<T>(capacity), comparator, false);
    }

    /**
     * Copies and sorts the given elements.
     */
    public BinaryArrayList(Collection<? extends T> elements, Comparator<? super T> comparator) {
        this(new ArrayList<T>(elements), comparator, false);
        mList.sort(comparator);
    }

    /**
     * Uses the given list, which must already be sorted by the comparator, as the backing list.
     */
    public static <T> BinaryArrayList<T> wrap(List<T> sorted, Comparator<? super T> comparator) {
        return new BinaryArrayList<>(sorted, comparator, false);
    }

    @Override
    public T get(int index) {
        return mList.get(index);
    }

    @Override
    public int size() {
        return mList.size();
    }

    /**
     * The index of the element that compares equal to the key, or (-(insertion point) - 1).
     */
    public int indexOfElement(T key) {
        int lo = 0;
        int hi = mList.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int c = mComparator.compare(mList.get(mid), key);
            if (c < 0) {
                lo = mid + 1;
            } else if (c > 0) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return -(lo + 1);
    }

    /**
     * The element that compares equal to the key, or null.
     */
    public T getElement(T key) {
        int idx = indexOfElement(key);
        return idx >= 0 ? mList.get(idx) : null;
    }

    /**
     * Inserts the element at its sorted place, after elements that compare equal.
     */
    @Override
    public boolean add(T element) {
        int idx = indexOfElement(element);
        if (idx < 0) {
            idx = -idx - 1;
        } else {
            while (idx < mList.size() && mComparator.compare(mList.get(idx), element) == 0) {
                idx++;
            }
        }
        mList.add(idx, element);
        modCount++;
        return true;
    }

    /**
     * Inserts the element, or replaces the one that compares equal; returns the replaced one.
     */
    public T putElement(T element) {
        int idx = indexOfElement(element);
        if (idx >= 0) {
            return mList.set(idx, element);
        }
        mList.add(-idx - 1, element);
        modCount++;
        return null;
    }

    /**
     * Removes the element that compares equal to the key; returns it, or null.
     */
    public T removeElement(T key) {
        int idx = indexOfElement(key);
        if (idx < 0) {
            return null;
        }
        modCount++;
        return mList.remove(idx);
    }

    @Override
    public T remove(int index) {
        modCount++;
        return mList.remove(index);
    }

    public Comparator<? super T> getComparator() {
        return mComparator;
    }
}
