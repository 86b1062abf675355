/*
 * Recognizes and builds unsorted queries for the children of a parent id whose mime type is not
 * Other. A matched query is exposed through QueryByFilterIdChildrenAccess, so callers see only the
 * parent id.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Query kind: the images and videos of an album (children whose mime type is not Other).
 */
public class QueryAlbumImageVideo extends QueryMaster<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> {

    QueryAlbumImageVideo() {
        super(filter(null), DSQuery.SortingBuilder.none());
    }

    /**
     * The parent id is directive 0, which access relies on. The constructor passes null because
     * only the filter's shape serves as the prototype.
     */
    private static DSQuery.Filter filter(Id parentId) {
        return DSQuery.FilterBuilder.declare().where(DTParentId.class).is(parentId).and()
                .where(DTMimeType.class).compare(DSQuery.FilterComparator.NotEqual, DTMimeType.MimeType.Other).finish();
    }

    public <P> DSQuery.Query<P> create(DSQuery.Projection<P> projection, Id parentId) {
        return DSQuery.Query.create(projection, filter(parentId), DSQuery.SortingBuilder.none());
    }

    @Override
    protected QueryByFilterIdChildren.QueryByFilterIdChildrenAccess access(DSQuery.Query<?> query) {
        return new QueryByFilterIdChildren.QueryByFilterIdChildrenAccess(value(query, 0, Id.class));
    }
}
