package std.datasource.abstractions.ds;

import java.util.Map;

import std.Result;
import std.datasource.DSErr;

public interface DSApiDataValidation {
    /**
     * Checks the api credentials with the service; true if it accepts them.
     */
    Result<Boolean, DSErr> checkApiData(String apiKey, String accessKey, Map<String, String> cfg);
}
