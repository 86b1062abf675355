package std.datasource;

import std.Result;

/**
 * A cursor over the entries of a query. It starts before the first entry; move(n) moves by n
 * entries as far as there are entries and returns how far it moved.
 */
public interface Iterator<T> {

    /**
     * The number of entries as far as known.
     */
    Result<Long, DSErr> getSizeHint();

    /**
     * The entry at the cursor; NoData if the cursor is not on an entry.
     */
    Result<T, DSErr> getCurrent();

    Result<Long, DSErr> move(long offset);

    /**
     * Loads the entries anew and puts the cursor before the first one.
     */
    Result<Iterator<T>, DSErr> revalidate();
}
