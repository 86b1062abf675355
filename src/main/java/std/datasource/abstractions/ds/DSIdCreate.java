/*
 * Declares creating an entry whose content a caller's function writes to an OutputStream, giving
 * the new Id or a DSErr.
 */
package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

public interface DSIdCreate {

    <Res> Result<Id, DSErr> create(ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> func);
}
