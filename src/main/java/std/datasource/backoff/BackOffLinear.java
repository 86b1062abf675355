/*
 * Linear backoff: the first call waits 0 ms and each later call waits firstSleepTime longer than
 * the one before, until maxRetryCount calls have passed, after which STOP is returned until reset.
 */
package std.datasource.backoff;

public final class BackOffLinear implements BackOff {

        private final int maxRetryCount;
        private final long firstSleepTime;

        private int retryCount;
        private long waitTime;

        public BackOffLinear(int maxRetryCount, long firstSleepTime) {
                this.maxRetryCount = maxRetryCount;
                this.firstSleepTime = firstSleepTime;
        }

        @Override public long nextBackOffMillis() {
                if (retryCount == maxRetryCount) {
                        return STOP;
                }

                // With firstSleepTime 500, calls return 0, 500, 1000 ms.
                if (retryCount > 0) {
                        waitTime += firstSleepTime;
                }
                retryCount++;

                return waitTime;
        }

        @Override public void reset() {
                retryCount = 0;
                waitTime = 0;
        }
}
