package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Some DataSource implementation may need to implement the mkdir-logic in order to get a new link-target.
 */
public interface DSIdMkDir {
    /**
     * Creates the directory for the given id.
     */
    Result<None, DSErr> createDirectory(Id id);
}
