/*
 * Recognizes unsorted queries filtering on DTParentId equal to a value, and exposes that parent id
 * through QueryByFilterIdChildrenAccess. QueryAlbumImageVideo and QueryGroupingYear reuse the same
 * access class.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Query kind: the children of the entry with the given id.
 */
public class QueryByFilterIdChildren extends QueryMaster<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> {

    public static final class QueryByFilterIdChildrenAccess {
        private final Id mId;

        QueryByFilterIdChildrenAccess(Id value) {
            mId = value;
        }

        public Id getParentId() {
            return mId;
        }
    }

    /**
     * This is the same filter shape as QueryGroupingYear's, but with no sorting. A query from
     * QueryGroupingYear.create sorts by DTTakenAt descending, so it fails this kind's sorting
     * comparison and matches only that kind.
     */
    QueryByFilterIdChildren() {
        super(DSQuery.FilterBuilder.declare().where(DTParentId.class).is(null).finish(), DSQuery.SortingBuilder.none());
    }

    public <P> DSQuery.Query<P> create(DSQuery.Projection<P> projection, Id value) {
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.declare().where(DTParentId.class).is(value).finish(), DSQuery.SortingBuilder.none());
    }

    @Override
    protected QueryByFilterIdChildrenAccess access(DSQuery.Query<?> query) {
        return new QueryByFilterIdChildrenAccess(value(query, 0, Id.class));
    }
}
