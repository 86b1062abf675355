// Stand-in: the file hosting service behind this data source cannot be reached; every request ends unavailable.
package de.brilaro.ds.dropbox;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;

/**
 * The data source of the file hosting service ("dropbox"). The service cannot be reached, so no
 * transaction gets an abstraction: each ends with {@link DSErr.DSErrType#ServiceUnavailable}.
 */
public class DataSourceDropbox implements DataSource {
    public static final String ID = "dropbox";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable, "the file hosting service is not available"));
    }
}
