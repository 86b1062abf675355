// Stand-in: the online photo service behind this data source cannot be reached; every request ends unavailable.
package de.brilaro.DataSourceGooglePhotos;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;

/**
 * The data source of the online photo library ("google"). The service can't be reached, so no
 * transaction gets an abstraction: each ends with {@link DSErr.DSErrType#ServiceUnavailable}.
 */
public class DataSourceGooglePhotos implements DataSource {
    public static final String ID = "google";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable, "the online photo library service is not available"));
    }
}
