package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

public interface DSIdWrite {
    /**
     * Replaces the content of the entry with what the function writes; the stream is closed
     * afterwards.
     */
    <Res> Result<Res, DSErr> write(Id id, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> func);
}
