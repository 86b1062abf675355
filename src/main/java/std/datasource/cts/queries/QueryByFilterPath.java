/*
 * Recognizes unsorted queries filtering on DTPath equal to a path and creates them with create.
 * For a match, it returns the path through QueryByFilterPathAccess.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Query kind: the entry at the given path.
 */
public class QueryByFilterPath extends QueryMaster<QueryByFilterPath.QueryByFilterPathAccess> {

    public static final class QueryByFilterPathAccess {
        private final Path mPath;

        QueryByFilterPathAccess(Path value) {
            mPath = value;
        }

        public Path getPath() {
            return mPath;
        }
    }

    /**
     * The null path only fixes the filter's shape. create builds the same shape with no sorting,
     * so apply recognizes the queries it returns.
     */
    QueryByFilterPath() {
        super(DSQuery.FilterBuilder.declare().where(DTPath.class).is(null).finish(), DSQuery.SortingBuilder.none());
    }

    public <P> DSQuery.Query<P> create(DSQuery.Projection<P> projection, Path value) {
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.declare().where(DTPath.class).is(value).finish(), DSQuery.SortingBuilder.none());
    }

    @Override
    protected QueryByFilterPathAccess access(DSQuery.Query<?> query) {
        return new QueryByFilterPathAccess(value(query, 0, Path.class));
    }
}
