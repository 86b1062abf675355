/*
 * Checks the wait sequences of the back-off policies, and that ThrottleExecutor retries only on
 * the listed error types.
 */
package std.datasource.backoff;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import std.Result;
import std.datasource.DSErr;

public class BackOffTest {

    @Test
    public void policiesGrowAndStop() {
        // BackOffLinear(3, 10) gives 0, 10 and 20, then STOP.
        BackOff lin = new BackOffLinear(3, 10);
        assertEquals("0 10 20 " + BackOff.STOP, lin.nextBackOffMillis() + " " + lin.nextBackOffMillis() + " " + lin.nextBackOffMillis() + " " + lin.nextBackOffMillis());
        // BackOffPotential(3, 5) doubles from 5 (5, 10, 20), and reset() starts it again at 5.
        BackOff pot = new BackOffPotential(3, 5);
        assertEquals("5 10 20", pot.nextBackOffMillis() + " " + pot.nextBackOffMillis() + " " + pot.nextBackOffMillis());
        pot.reset();
        assertEquals(5, pot.nextBackOffMillis());
        // BackOffExponentional(2) yields 100 and 200, then STOP.
        BackOff exp = new BackOffExponentional(2);
        assertEquals("100 200 " + BackOff.STOP, exp.nextBackOffMillis() + " " + exp.nextBackOffMillis() + " " + exp.nextBackOffMillis());
    }

    @Test
    public void throttleRetriesRetryableErrorsOnly() {
        ThrottleExecutor throttle = new ThrottleExecutor(new RetryExecutor());
        int[] calls = new int[1];
        // The supplier fails twice with the retryable ServiceUnavailable and succeeds on the third
        // call.
        Result<String, DSErr> ok = throttle.throttleRetry("k", new BackOffLinear(5, 1), () -> {
            calls[0]++;
            return calls[0] < 3 ? Result.<String, DSErr>err(new DSErr(DSErr.DSErrType.ServiceUnavailable)) : Result.<String, DSErr>ok("done");
        }, DSErr.DSErrType.ServiceUnavailable);
        assertEquals("done", ok.get());
        assertEquals(3, calls[0]);

        calls[0] = 0;
        // PermissionDenied is not in the retryable list. Its error comes back unchanged, and the
        // supplier is recorded as called twice.
        Result<String, DSErr> denied = throttle.throttleRetry("k", new BackOffLinear(5, 1), () -> {
            calls[0]++;
            return Result.<String, DSErr>err(new DSErr(DSErr.DSErrType.PermissionDenied));
        }, DSErr.DSErrType.ServiceUnavailable);
        assertEquals(DSErr.DSErrType.PermissionDenied, denied.getErr().getType());
        assertEquals(2, calls[0]);
    }
}
