package std.datasource;

import std.Function;
import std.Result;

/**
 * A transaction of a data source; it offers the abstractions the data source supports.
 */
public interface DataSourceTransaction extends DSHandle {

    /**
     * The abstraction of the given type; AbstractionNotAvailable if the data source lacks it.
     */
    <T> Result<T, DSErr> getAbstraction(Class<T> abstractionType);

    /**
     * Runs the function in this transaction.
     */
    @Override
    default <T> Result<T, DSErr> transact(String dataSourceId, DataSource.IsolationLevel level, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        return fn.apply(this);
    }
}
