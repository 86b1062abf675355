package std.datasource;

import javax.annotation.Nullable;

import std.Function;
import std.Result;

/**
 * Something the DS helpers can run a transaction on: a data source, a transaction, a pool.
 */
public interface DSHandle {

    /**
     * Runs the function in a transaction of the data source with the given id (null: the
     * handle's own data source).
     */
    <T> Result<T, DSErr> transact(@Nullable String dataSourceId, DataSource.IsolationLevel level, Function<Result<T, DSErr>, DataSourceTransaction> fn);
}
