package std.datasource.backoff;

import java.util.Arrays;

import std.Callable;
import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.DSErr;

/**
 * Runs a call until it succeeds, fails with an error type that is not retryable, or the back-off
 * policy stops; between tries it sleeps as long as the policy says.
 */
public class RetryExecutor {

    /**
     * @param retryableErrTypes the error types worth another try; none given: every type
     * @return the last result; an Interrupted error (as ChannelError) if the sleep is interrupted
     */
    public <T> Result<T, DSErr> retry(BackOff policy, Callable<Result<T, DSErr>> callable, DSErr.DSErrType... retryableErrTypes) {
        policy.reset();
        while (true) {
            Result<T, DSErr> res = callable.call();
            if (res.isOk()) {
                return res;
            }
            if (retryableErrTypes.length > 0 && !Arrays.asList(retryableErrTypes).contains(res.getErr().getType())) {
                return res;
            }
            long wait = policy.nextBackOffMillis();
            if (wait == BackOff.STOP) {
                return res;
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e)));
            }
        }
    }
}
