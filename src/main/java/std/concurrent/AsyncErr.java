/*
 * An Err whose kind is one of three asynchronous failure types. Every constructor forwards its
 * type, message and cause to the Err base, and failed() wraps another error as a Failed result.
 */
package std.concurrent;

import std.Err;
import std.Result;

public class AsyncErr extends Err<AsyncErr.AsyncErrType> {

    public enum AsyncErrType {
        Interrupted,
        Failed,
        Ignored
    }

    public AsyncErr(AsyncErrType type, String s) {
        super(type, s);
    }

    public AsyncErr(AsyncErrType type) {
        super(type);
    }

    public AsyncErr(AsyncErrType type, Throwable cause) {
        super(type, cause);
    }

    public AsyncErr(AsyncErrType type, String message, Throwable cause) {
        super(type, message, cause);
    }

    public AsyncErr(AsyncErrType type, Err<?> cause) {
        super(type, cause);
    }

    public AsyncErr(AsyncErrType type, String message, Err<?> cause) {
        super(type, message, cause);
    }

    /**
     * Puts the given error as the cause of a Failed AsyncErr and returns it as an error Result
     * whose success type the caller picks.
     */
    public static <E> Result<E, AsyncErr> failed(Err<?> cause) {
        return Result.err(new AsyncErr(AsyncErrType.Failed, cause));
    }
}
