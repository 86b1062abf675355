package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Transactional DataSources may need to know the roots of the paths they work on.
 */
public interface DSPathTransactionRoot {

    /**
     * Adds a root path for the transactional data source to work on.
     */
    Result<None, DSErr> addRoot(Path root);


}
