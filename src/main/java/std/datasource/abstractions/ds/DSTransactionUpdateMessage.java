package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;

public interface DSTransactionUpdateMessage {
    /**
     * Sets the message that describes the running transaction (e.g. a commit message).
     */
    Result<None, DSErr> setMessage(String message);
}
