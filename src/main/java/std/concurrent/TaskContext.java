package std.concurrent;

/**
 * What a running TaskWithProgress sees of itself: whether it was interrupted, and where to
 * publish its progress.
 */
public interface TaskContext<P> extends Progress<P> {
}
