// Stand-in: the online photo service behind this data source cannot be reached; every request ends unavailable.
package de.brilaro.ds.picasa;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;

/**
 * The data source of the online albums service ("picasa"). The service is gone, so no
 * transaction gets an abstraction: each ends with {@link DSErr.DSErrType#ServiceUnavailable}.
 */
public class DataSourcePicasa implements DataSource {
    public static final String ID = "picasa";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable, "the online albums service is not available"));
    }
}
