package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * If a DataSource implements this interface, then clients are allowed to write to a path with a chosen
 * {@link Compression}.
 */
public interface DSPathWriteDeflate {

    enum Compression {
        /**
         * Data is written as is, without deflating.
         */
        NO_COMPRESSION,
        /**
         * eq to zlibs Z_BEST_SPEED
         */
        BEST_SPEED,
        /**
         * eq to zlibs Z_BEST_COMPRESSION
         */
        BEST_COMPRESSION,
        /**
         * eq to zlibs Z_DEFAULT_COMPRESSION
         */
        DEFAULT_COMPRESSION
    }

    <Res> Result<Res, DSErr> write(Path p, Compression compression, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> func);


}
