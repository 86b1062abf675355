package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

public interface DSPathMkDir {
    /**
     * Creates the directory and its missing parents.
     */
    Result<None, DSErr> mkdir(Path path);
}
