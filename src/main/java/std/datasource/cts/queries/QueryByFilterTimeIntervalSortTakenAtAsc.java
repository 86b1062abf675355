package std.datasource.cts.queries;

import std.datasource.abstractions.ds.DSQuery;

/**
 * Query kind: entries taken within the interval, oldest first.
 */
public class QueryByFilterTimeIntervalSortTakenAtAsc extends QueryTimeInterval {
    QueryByFilterTimeIntervalSortTakenAtAsc() {
        super(DSQuery.SortingDirection.Ascending);
    }
}
