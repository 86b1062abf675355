/*
 * Declares logout, which returns None on success or a DSErr.
 */
package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;

public interface DSLogout {
    Result<None, DSErr> logout();
}
