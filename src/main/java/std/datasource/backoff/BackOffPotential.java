/*
 * Doubling backoff that starts at firstSleepTime and returns STOP once maxRetryCount waits have
 * been handed out.
 */
package std.datasource.backoff;

public final class BackOffPotential implements BackOff {

    private final int maxRetryCount;
    private final long firstSleepTime;
    private int retryCount;
    private long waitTime;

    public BackOffPotential(int maxRetryCount, long firstSleepTime) {
        this.maxRetryCount = maxRetryCount;
        this.firstSleepTime = firstSleepTime;
    }

    @Override
    public long nextBackOffMillis() {
        if (retryCount == maxRetryCount) {
            return STOP;
        }
        // With firstSleepTime 50, calls return 50, 100, 200 ms.
        if (retryCount > 0) {
            waitTime *= 2;
        } else {
            waitTime = firstSleepTime;
        }
        retryCount++;
        return waitTime;
    }

    @Override
    public void reset() {
        // waitTime is not cleared here because the next call sets it to firstSleepTime again.
        retryCount = 0;
    }
}
