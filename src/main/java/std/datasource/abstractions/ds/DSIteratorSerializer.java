package std.datasource.abstractions.ds;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nullable;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

/**
 * Marshals an {@link Iterator} of DTOs into JSON and restores it from there.
 */
public interface DSIteratorSerializer {
    /**
     * Encodes the iterator as JSON, passing each DTO to the optional interceptor.
     */
    Result<JSONObject, DSErr> marshal(Iterator<DTO> it, @Nullable DTOLoopInterceptor interceptor) throws ClassCastException;

    /**
     * Restores an {@link Iterator} from its JSON representation.
     */
    Result<Iterator<DTO>, DSErr> unmarshal(JSONObject jo);

    /**
     * During marshal, this receives each DTO together with the JSON object built for it. An error
     * result is reported as a DSErr.
     */
    interface DTOLoopInterceptor {
        Result<None, DSErr> onIntercept(DTO dto, JSONObject jsonObject);
    }
}
