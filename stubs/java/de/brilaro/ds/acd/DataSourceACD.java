// Stand-in: the cloud drive service behind this data source cannot be reached; every request ends unavailable.
package de.brilaro.ds.acd;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;

/**
 * The data source of the cloud drive ("acd"). The service is gone, so no transaction gets an
 * abstraction (not even the check of the API data): each ends with
 * {@link DSErr.DSErrType#ServiceUnavailable}.
 */
public class DataSourceACD implements DataSource {
    public static final String ID = "acd";

    private final String mId;

    public DataSourceACD() {
        this(ID);
    }

    public DataSourceACD(String id) {
        mId = id;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable, "the cloud drive service is not available"));
    }
}
