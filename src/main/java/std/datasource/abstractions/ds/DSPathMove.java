/*
 * Declares moving the entry at one Path to another, returning None or a DSErr.
 */
package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

public interface DSPathMove {
    Result<None, DSErr> move(Path from, Path to);
}
