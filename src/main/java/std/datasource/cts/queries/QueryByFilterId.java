/*
 * Recognizes unsorted queries that filter on DTId equal to a value and builds them with create.
 * For a matched query, it returns that id through QueryByFilterIdAccess.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Query kind: the entry with the given id.
 */
public class QueryByFilterId extends QueryMaster<QueryByFilterId.QueryByFilterIdAccess> {

    public static final class QueryByFilterIdAccess {
        private final Id mId;

        QueryByFilterIdAccess(Id value) {
            mId = value;
        }

        public Id getId() {
            return mId;
        }
    }

    /**
     * The null id is only a placeholder. Matching compares the filter's shape and the sorting, not
     * the value, so a query with any id matches.
     */
    QueryByFilterId() {
        super(DSQuery.FilterBuilder.declare().where(DTId.class).is(null).finish(), DSQuery.SortingBuilder.none());
    }

    public <P> DSQuery.Query<P> create(DSQuery.Projection<P> projection, Id value) {
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.declare().where(DTId.class).is(value).finish(), DSQuery.SortingBuilder.none());
    }

    @Override
    protected QueryByFilterIdAccess access(DSQuery.Query<?> query) {
        return new QueryByFilterIdAccess(value(query, 0, Id.class));
    }
}
