package std.datasource;

import std.None;
import std.Result;
import std.datasource.abstractions.dao.Path;

/**
 * Path based access to one data source, each call in its own transaction.
 */
public interface AccessPath extends DSHandle {

    Result<None, DSErr> write(Path path, byte[] data);

    /**
     * Writes what the stream holds; the stream stays open.
     */
    Result<None, DSErr> write(Path path, java.io.InputStream in);

    Result<byte[], DSErr> read(Path path);

    Result<None, DSErr> delete(Path path);
}
