package std.datasource.cts.queries;

import std.datasource.abstractions.ds.DSQuery;

/**
 * Query kind: one group per month of the interval (a year), newest first.
 */
public class QueryGroupingMonthInYearDsc extends QueryTimeInterval {
    QueryGroupingMonthInYearDsc() {
        super(DSQuery.SortingDirection.Descending);
    }
}
