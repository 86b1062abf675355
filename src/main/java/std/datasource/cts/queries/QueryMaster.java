package std.datasource.cts.queries;

import std.Optional;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;

/**
 * A kind of query, given by the shape of its filter (comparators, field types, connectors) and
 * its sorting. apply() recognizes a query of this kind and gives typed access to its values.
 * Obtain instances with Queries.getMaster.
 */
public abstract class QueryMaster<Access> {

    private final PrototypeFilteringTerm mFilterPrototype;
    private final DSQuery.Sorting mSorting;

    protected QueryMaster(DSQuery.Filter filterPrototype, DSQuery.Sorting sorting) {
        mFilterPrototype = PrototypeFilteringTerm.fromExpression(filterPrototype);
        mSorting = sorting;
    }

    /**
     * true if the query's filter has this kind's shape and its sorting equals this kind's.
     */
    public boolean isPrototypeOf(DSQuery.Query<?> query) {
        return mFilterPrototype.isPrototypeOf(query.getFilter()) && mSorting.equals(query.getSorting());
    }

    public Optional<Access> apply(DSQuery.Query<?> query) {
        if (!isPrototypeOf(query)) {
            return Optional.none();
        }
        return Optional.some(access(query));
    }

    protected abstract Access access(DSQuery.Query<?> query);

    /**
     * The value of the filter directive at the index.
     */
    protected static <T> T value(DSQuery.Query<?> query, int idx, Class<T> type) {
        return type.cast(query.getFilter().getDirectives().get(idx).getValue());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
