package std.concurrent;

/**
 * An executor that can be shut down. shutdown() lets queued commands finish, shutdownNow() does
 * not.
 */
public interface ExecutorService extends Executor {
    void shutdown();

    void shutdownNow();
}
