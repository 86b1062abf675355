package std.concurrent;

import std.None;
import std.Result;

/**
 * Runs submitted commands; a refusal is returned as an AsyncErr instead of being thrown.
 */
public interface Executor {
    Result<None, AsyncErr> submit(Runnable command);
}
