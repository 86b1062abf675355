package std.datasource.cts.queries;

import std.datasource.abstractions.ds.DSQuery;

/**
 * Query kind: one group per month of the interval (a year), oldest first.
 */
public class QueryGroupingMonthInYearAsc extends QueryTimeInterval {
    QueryGroupingMonthInYearAsc() {
        super(DSQuery.SortingDirection.Ascending);
    }
}
