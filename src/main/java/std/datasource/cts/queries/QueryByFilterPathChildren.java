/*
 * Recognizes unsorted queries for the children of a path, filtering on DTParentPath equal to that
 * path. For a match, it returns the parent path through QueryByFilterPathChildrenAccess.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Query kind: the children of the entry at the given path.
 */
public class QueryByFilterPathChildren extends QueryMaster<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> {

    public static final class QueryByFilterPathChildrenAccess {
        private final Path mPath;

        QueryByFilterPathChildrenAccess(Path value) {
            mPath = value;
        }

        public Path getParentPath() {
            return mPath;
        }
    }

    QueryByFilterPathChildren() {
        super(DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(null).finish(), DSQuery.SortingBuilder.none());
    }

    /**
     * Uses the same single-directive filter and the same absence of sorting as the constructor's
     * prototype, so the returned query passes isPrototypeOf. The path sits at directive 0, which
     * is where access reads it.
     */
    public <P> DSQuery.Query<P> create(DSQuery.Projection<P> projection, Path value) {
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(value).finish(), DSQuery.SortingBuilder.none());
    }

    @Override
    protected QueryByFilterPathChildrenAccess access(DSQuery.Query<?> query) {
        return new QueryByFilterPathChildrenAccess(value(query, 0, Path.class));
    }
}
