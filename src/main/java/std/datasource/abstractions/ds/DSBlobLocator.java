package std.datasource.abstractions.ds;

import java.util.List;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;

public interface DSBlobLocator {
    /**
     * Finds entries of this data source that hold the same content as the given DTO, at most
     * maxAllowedEntries, best first.
     */
    Result<List<DTO>, DSErr> locate(DTO dto, int maxAllowedEntries);
}
