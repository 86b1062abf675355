package std.datasource.backoff;

/**
 * Use this package to do a retry with Back off algorithm
 */
public interface BackOff {
    /**
     * Indicates that no more retries should be made for use in {@link #nextBackOffMillis}.
     */
    long STOP = Long.MAX_VALUE;

    /**
     * Reset the internal state to the initial value.
     */
    void reset();

    /**
     * Gets the number of milliseconds to wait before retrying the operation or {@link #STOP} to indicate that no
     * retries should be made.
     * <p>
     * Example usage:
     * <p>
     * <pre>
     * long backOffMillis = backoffPolicy.nextBackOffMillis();
     * if (backOffMillis == BackOff.STOP) {
     *   throw new Exception("Tried n times and still failed");
     * }
     * </pre>
     */
    long nextBackOffMillis();
}
