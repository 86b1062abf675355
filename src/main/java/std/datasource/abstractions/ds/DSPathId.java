package std.datasource.abstractions.ds;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public interface DSPathId {
    /**
     * The id of the entry at the path.
     */
    Result<Id, DSErr> resolve(Path path);
}
