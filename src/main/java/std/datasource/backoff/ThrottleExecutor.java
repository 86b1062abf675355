/*
 * Runs calls grouped by key so that, while a call of a group is failing, later calls of that group
 * skip the direct attempt and retry through the RetryExecutor one at a time. A shared map keeps,
 * per key, the number of active calls and of failing ones, guarded by the map's monitor, and drops
 * a key's entry when its last active call ends.
 */
package std.datasource.backoff;

import java.util.HashMap;
import java.util.Map;

import std.Callable;
import std.Result;
import std.datasource.DSErr;

public class ThrottleExecutor {

    private final Map<Object, ThrottleGroup> throttleGroups = new HashMap<>();
    private final RetryExecutor retryExecutor;


    public ThrottleExecutor(RetryExecutor retryExecutor) {
        this.retryExecutor = retryExecutor;
    }

    private static final class ThrottleGroup {
        int count;
        int errors;
    }

    /**
     * Calls directly while the group of the key has no failing calls, otherwise retries one call of the group at a
     * time.
     */
    public <T> Result<T, DSErr> throttleRetry(Object key, BackOff policy, Callable<Result<T, DSErr>> callable, DSErr.DSErrType... retryableErrTypes) {
        ThrottleGroup mw;
        boolean noErrors;
        synchronized (throttleGroups) {
            mw = throttleGroups.get(key);
            if (mw == null) {
                mw = new ThrottleGroup();
                throttleGroups.put(key, mw);
            }
            mw.count++;
            // Read under the lock; a call arriving while another of the group retries goes
            // straight to the retry path.
            noErrors = mw.errors == 0;
        }

        try {
            if (noErrors) {

                Result<T, DSErr> result = callable.call();
                if (result.isOk()) {
                    return result;
                }
            }

            synchronized (throttleGroups) {
                mw.errors++;
            }

            try {
                // Locking the group object lets only one retry per key run at once.
                synchronized (mw) {
                    return retryExecutor.retry(policy, callable, retryableErrTypes);
                }
            } finally {
                synchronized (throttleGroups) {
                    mw.errors--;
                }
            }

        } finally {
            synchronized (throttleGroups) {
                mw.count--;
                if (mw.count == 0) {
                    throttleGroups.remove(key);
                }
            }
        }
    }


}
