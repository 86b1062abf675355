/*
 * Reads the entry at a Path by handing its content as an InputStream to a function, returning a
 * Result of the function's types.
 */
package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

public interface DSPathRead {
    <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func);
}
