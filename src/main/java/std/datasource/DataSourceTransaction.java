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
     * Code to run in a transaction, usable where execute() takes a function.
     */
    interface Code<T> extends Function<Result<T, DSErr>, DataSourceTransaction> {
        Result<T, DSErr> run(DataSourceTransaction transaction);

        @Override
        default Result<T, DSErr> apply(DataSourceTransaction transaction) {
            return run(transaction);
        }
    }

    /**
     * Runs the function in this transaction.
     */
    @Override
    default <T> Result<T, DSErr> transact(String dataSourceId, DataSource.IsolationLevel level, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        return fn.apply(this);
    }
}
