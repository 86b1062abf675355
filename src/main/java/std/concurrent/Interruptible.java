package std.concurrent;

/**
 * Work that can be asked to stop.
 */
public interface Interruptible {
    void interrupt();
}
