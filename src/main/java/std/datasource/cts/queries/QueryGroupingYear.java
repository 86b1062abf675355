/*
 * Recognizes and builds queries for the children of a parent id, sorted by DTTakenAt descending.
 * The parent id is exposed through QueryByFilterIdChildrenAccess.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Query kind: one group per year in which entries below the parent were taken, newest first.
 */
public class QueryGroupingYear extends QueryMaster<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> {

    /**
     * The filter shape equals QueryByFilterIdChildren's, so only this sorting tells the two kinds
     * apart. A children query with no sorting matches that kind, not this one.
     */
    QueryGroupingYear() {
        super(DSQuery.FilterBuilder.declare().where(DTParentId.class).is(null).finish(), sorting());
    }

    private static DSQuery.Sorting sorting() {
        return DSQuery.SortingBuilder.declare().sortBy(DTTakenAt.class, DSQuery.SortingDirection.Descending).finish();
    }

    public <P> DSQuery.Query<P> create(DSQuery.Projection<P> projection, Id parentId) {
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.declare().where(DTParentId.class).is(parentId).finish(), sorting());
    }

    @Override
    protected QueryByFilterIdChildren.QueryByFilterIdChildrenAccess access(DSQuery.Query<?> query) {
        return new QueryByFilterIdChildren.QueryByFilterIdChildrenAccess(value(query, 0, Id.class));
    }
}
