package std.datasource.abstractions.ds;

import java.io.File;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Some implementations require or profit from a local writable filesystem. A DataSource could choose to provide that by itself or maybe the platform is able to provide this
 */
public interface DSPathMirroredLocalFileSystem {
    /**
     * Returns the file on the local filesystem that mirrors path p.
     */
    Result<File, DSErr> getLocalFile(Path p);
}
