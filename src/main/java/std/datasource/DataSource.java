package std.datasource;

import std.Function;
import std.Result;

/**
 * A source of entries (files, photos, ...). All access happens in transactions: execute() hands
 * a transaction to the function, which asks it for abstractions (DSQuery, DSIdRead, ...).
 */
public interface DataSource extends DSHandle {

    enum IsolationLevel {
        /**
         * no isolation: reads and writes are seen at once
         */
        None,
        /**
         * the data source's usual isolation
         */
        Default,
        /**
         * the strongest isolation the data source has, transactions run one after another
         */
        Best
    }

    String getId();

    <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function);

    /**
     * Runs the function on this data source (the data source id is not checked); an error is
     * marked with this data source's id.
     */
    @Override
    default <T> Result<T, DSErr> transact(String dataSourceId, IsolationLevel level, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        Result<T, DSErr> res = execute(level, fn);
        if (res.hasErr()) {
            res.getErr().setDataSourceIdIfUnknown(getId());
        }
        return res;
    }
}
