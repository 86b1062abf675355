package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

public interface DSPathDelete {
    /**
     * Deletes the entry, a directory with all its children.
     */
    Result<None, DSErr> delete(Path path);
}
