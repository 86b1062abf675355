package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

public interface DSIdRead {
    /**
     * Opens the content of the entry and hands the stream to the function; the stream is closed
     * afterwards.
     */
    <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func);
}
