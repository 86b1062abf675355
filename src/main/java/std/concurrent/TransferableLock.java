package std.concurrent;

/**
 * A reentrant lock whose ownership can be handed to another thread with takeFrom. unlock() by a
 * thread that does not own it (e.g. after it handed the lock over) does nothing.
 */
public class TransferableLock {

    private Thread mOwner;
    private int mHoldCount;

    /**
     * Blocks without being interruptible until the current thread owns the lock.
     */
    public synchronized void lock() {
        Thread me = Thread.currentThread();
        boolean interrupted = false;
        while (mOwner != null && mOwner != me) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        mOwner = me;
        mHoldCount++;
        if (interrupted) {
            me.interrupt();
        }
    }

    /**
     * Takes the lock over from the given thread, which must own it; the holds move with it.
     *
     * @return false if the given thread does not own the lock
     */
    public synchronized boolean takeFrom(Thread owner) {
        if (mOwner != owner) {
            return false;
        }
        mOwner = Thread.currentThread();
        return true;
    }

    /**
     * @return false if the current thread does not own the lock
     */
    public synchronized boolean unlock() {
        if (mOwner != Thread.currentThread()) {
            return false;
        }
        if (--mHoldCount == 0) {
            mOwner = null;
            notifyAll();
        }
        return true;
    }

    public synchronized boolean isLocked() {
        return mOwner != null;
    }
}
