package std.concurrent;

/**
 * A lock that is not reentrant and not owned: while it is locked, every tryLock fails, also on
 * the thread that locked it, and any thread may unlock it.
 */
public class FlatLock {

    private boolean mLocked;

    public synchronized void lock() throws InterruptedException {
        while (mLocked) {
            wait();
        }
        mLocked = true;
    }

    public synchronized boolean tryLock() {
        if (mLocked) {
            return false;
        }
        mLocked = true;
        return true;
    }

    /**
     * Unlocking an unlocked lock does nothing.
     */
    public synchronized void unlock() {
        mLocked = false;
        notifyAll();
    }

    public synchronized boolean isLocked() {
        return mLocked;
    }
}
