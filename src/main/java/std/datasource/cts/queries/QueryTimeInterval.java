/*
 * Shared base for query kinds that select the children of a parent id taken within a half-open
 * time interval, sorted by DTTakenAt; subclasses choose only the direction. create builds such a
 * query, and apply returns its parent id and bounds through TimeIntervalAccess.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Base of the query kinds over entries taken in [from, to) (ms since the epoch) below a parent,
 * sorted by the time taken.
 */
public abstract class QueryTimeInterval extends QueryMaster<QueryTimeInterval.TimeIntervalAccess> {

    public static final class TimeIntervalAccess {
        private final Id mParentId;
        private final long mFrom;
        private final long mTo;

        TimeIntervalAccess(Id parentId, long from, long to) {
            mParentId = parentId;
            mFrom = from;
            mTo = to;
        }

        public Id getParentId() {
            return mParentId;
        }

        public long getFrom() {
            return mFrom;
        }

        public long getTo() {
            return mTo;
        }
    }

    /**
     * Kept so that create uses the same sorting as the prototype; otherwise apply would not
     * recognize the queries that create returns.
     */
    private final DSQuery.SortingDirection mDirection;

    /**
     * Two subclasses built with the same direction recognize the same queries, because kinds
     * differ only in filter shape and sorting.
     */
    QueryTimeInterval(DSQuery.SortingDirection direction) {
        super(filter(null, null, null), sorting(direction));
        mDirection = direction;
    }

    /**
     * The directives are ordered parent id, lower bound, upper bound, matching indices 0, 1 and 2
     * in access. The lower bound is inclusive and the upper exclusive: from 1000 and to 2000
     * selects 1000 through 1999. create does not check that from is below to.
     */
    private static DSQuery.Filter filter(Id parentId, Long from, Long to) {
        return DSQuery.FilterBuilder.declare().where(DTParentId.class).is(parentId).and()
                .where(DTTakenAt.class).compare(DSQuery.FilterComparator.GreaterOrEqual, from).and()
                .where(DTTakenAt.class).compare(DSQuery.FilterComparator.Less, to).finish();
    }

    private static DSQuery.Sorting sorting(DSQuery.SortingDirection direction) {
        return DSQuery.SortingBuilder.declare().sortBy(DTTakenAt.class, direction).finish();
    }

    public <P> DSQuery.Query<P> create(DSQuery.Projection<P> projection, Id parentId, long from, long to) {
        return DSQuery.Query.create(projection, filter(parentId, from, to), sorting(mDirection));
    }

    @Override
    protected TimeIntervalAccess access(DSQuery.Query<?> query) {
        return new TimeIntervalAccess(value(query, 0, Id.class), value(query, 1, Long.class), value(query, 2, Long.class));
    }
}
