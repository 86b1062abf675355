package std.datasource.abstractions.ds;

import java.io.File;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

public interface DSIdMirroredLocalFileSystem {
    /**
     * Returns the file on the local filesystem that mirrors the entry.
     */
    Result<File, DSErr> getLocalFile(Id id);
}
