/*
 * Exponential backoff that hands out maxRetryCount waits, doubling from 100 ms, then returns STOP
 * until reset.
 */
package std.datasource.backoff;

public final class BackOffExponentional implements BackOff{

        private final int maxRetryCount;
        private int retryCount;

        public BackOffExponentional(int maxRetryCount) {
                this.maxRetryCount = maxRetryCount;
        }

        @Override
        public long nextBackOffMillis() {
                if (retryCount == maxRetryCount) {
                        return STOP;
                }
                // The cast applies to the power before multiplying, so retry counts 0, 1, 2 give
                // 100, 200, 400 ms.
                long waitTime = (long) Math.pow(2, retryCount) * 100;
                retryCount++;
                return waitTime;
        }

        @Override public void reset() {
                retryCount = 0;
        }
}
