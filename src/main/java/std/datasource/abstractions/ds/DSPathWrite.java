/*
 * Writes the entry at a Path through an OutputStream handed to a function, returning a Result of
 * the function's types.
 */
package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

public interface DSPathWrite {
    <Res> Result<Res, DSErr> write(Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> func);
}
