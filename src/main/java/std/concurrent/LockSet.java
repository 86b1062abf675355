package std.concurrent;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import std.datasource.abstractions.dao.Id;

/**
 * a set of reentrant locks identified by keys. Can be used to isolate units of work on the same key from each
 * other, e.g. when these units of work are backed by different transactions.
 */
public abstract class LockSet<KeyType> {

    /**
     * The key class is not used, so this behaves exactly like the no-argument factory.
     */
    @Deprecated
    public static <KeyType> LockSet<KeyType> createLockHashSet(Class<KeyType> keyType) {
        return new BasicLockHashSet<>(false);
    }

    public static <KeyType> LockSet<KeyType> createLockHashSet() {
        return new BasicLockHashSet<>(false);
    }

    private static void testLang() {
        // compile-time check of the factory methods with different key types
        createLockHashSet();
        createLockHashSet(Id.class);
        LockSet rawSet = createLockHashSet();
        rawSet.lockedForCurrentThread(1);
        rawSet.lockedForCurrentThread("bla");
    }

    /**
     * blocks until the lock for the given object is acquired.
     *
     * @throws InterruptedException if interrupted while waiting for the lock
     */
    public abstract void lock(KeyType data) throws InterruptedException;

    /**
     * @return true if the object was locked, false if the lock is not acquired and a call of lock() will further
     * block.
     */
    public abstract boolean tryLock(KeyType id) throws InterruptedException;

    /**
     * unlocks the given object. Once it is no longer held, waiting lock() calls are woken up.
     */
    public abstract void unlock(KeyType id);

    /**
     * even if the given thread locked multiple resources, this returns only the locking state for the given id
     */
    public abstract boolean isLocked(KeyType id);

    public abstract boolean lockedForCurrentThread(KeyType id);

    /**
     * All map and lock changes happen while holding this set's monitor. Waiting lock() calls sleep
     * on that monitor until unlock() calls notifyAll.
     */
    protected static abstract class BasicLockSet<KeyType> extends LockSet<KeyType> {
        /**
         * returns the lock for the given id, creating it if necessary
         */
        protected abstract ReentrantLock getLock(KeyType id);

        protected abstract void deleteLock(KeyType id);

        @Override
        public void lock(KeyType id) throws InterruptedException {
            // Retries after every wake-up, because unlock() deletes a released lock and getLock()
            // may then create a fresh one. wait() releases the monitor while sleeping and throws
            // InterruptedException when interrupted.
            while (true) {
                ReentrantLock lock;
                synchronized (this) {
                    lock = getLock(id);
                    // tryLock never blocks while the monitor is held, so unlock() can always get
                    // in. A thread that already holds the lock succeeds again and raises its hold
                    // count.
                    if (lock.tryLock()) {
                        break;
                    }
                    wait();
                }
            }
        }

        @Override
        public boolean tryLock(KeyType id) throws InterruptedException {
            synchronized (this) {
                ReentrantLock lock = getLock(id);
                if (lock.tryLock()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void unlock(KeyType id) {
            synchronized (this) {
                ReentrantLock lock = getLock(id);
                // The hold count is read before unlocking. ReentrantLock throws
                // IllegalMonitorStateException if the current thread does not hold the lock.
                int holdCount = lock.getHoldCount();
                lock.unlock();
                // For a lock taken twice, the first unlock takes the count from 2 to 1 and keeps
                // it. The second takes it from 1 to 0, removes it and wakes the waiters.
                if (holdCount - 1 == 0) {
                    deleteLock(id);
                    this.notifyAll();
                }
            }
        }
    }

    protected static class BasicLockHashSet<KeyType> extends BasicLockSet<KeyType> {
        /**
         * Holds the locks created by getLock(). An entry is removed once unlock() releases its
         * last hold.
         */
        private final HashMap<KeyType, ReentrantLock> mLocks = new HashMap<>(16);
        private final boolean mFair;

        /**
         * Applied to each newly created lock. The factories always pass false.
         */
        public BasicLockHashSet(boolean mFair) {
            this.mFair = mFair;
        }

        @Override
        public boolean isLocked(KeyType id) {
            synchronized (this) {
                ReentrantLock lock = mLocks.get(id);
                if (lock == null) {
                    return false;
                }
                // getHoldCount counts only the current thread's holds, so this is true only when
                // the calling thread holds the lock.
                return lock.getHoldCount() > 0;
            }
        }

        @Override
        protected ReentrantLock getLock(KeyType id) {
            synchronized (this) {
                ReentrantLock res = mLocks.get(id);
                if (res != null) {
                    return res;
                }
                res = new ReentrantLock(mFair);
                mLocks.put(id, res);
                return res;
            }
        }

        @Override
        protected void deleteLock(KeyType id) {
            synchronized (this) {
                ReentrantLock lock = mLocks.get(id);
                mLocks.remove(id);
            }
        }

        @Override
        public boolean lockedForCurrentThread(KeyType id) {
            synchronized (this) {
                ReentrantLock res = mLocks.get(id);
                if (res == null) {
                    return false;
                }
                if (res.getHoldCount() == 0) {
                    return false;
                }
                return res.isHeldByCurrentThread();
            }
        }
    }
}
