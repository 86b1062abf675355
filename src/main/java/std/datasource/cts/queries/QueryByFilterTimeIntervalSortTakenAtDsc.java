package std.datasource.cts.queries;

import std.datasource.abstractions.ds.DSQuery;

/**
 * Query kind: entries taken within the interval, newest first.
 */
public class QueryByFilterTimeIntervalSortTakenAtDsc extends QueryTimeInterval {
    QueryByFilterTimeIntervalSortTakenAtDsc() {
        super(DSQuery.SortingDirection.Descending);
    }
}
