package com.brilaro.wdg.mem;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;

/**
 * Constrain all allocation calls to the mem package to a configurable amount of memory.
 */
public class SerializingLimitedInterceptor implements IMallocInterceptor {
    /**
     * When this is null, decisions pass through unchanged.
     */
    private AllocDecisionOverrider mOverrider;

    public interface AllocDecisionOverrider {
        /**
         * Called when executing {@link SerializingLimitedInterceptor#beforeMalloc(long, long)} and lets the
         * ability to reprogram or override malloc call decisions like the {@link Alloc#ALLOW} hits or
         * {@link Alloc#DENY} miss allocation responses.
         *
         * @param decision               the original decision
         * @param currentTotalAllocBytes the actual allocated memory
         * @param justAllocBytes         the bytes of the current allocation which is up for decision
         * @return the overridden decision
         */
        Alloc overrideAllocDecision(Alloc decision, long currentTotalAllocBytes, long justAllocBytes);
    }

    /**
     * The maximum capacity in bytes.
     */
    private final AtomicLong mMaxBytesCapacity = new AtomicLong();
    /**
     * Internal semaphore required to control memory usage. The semaphore is configured
     * in Kilobytes. Initial count is the initial capacity / 1024, rounded up, at construction
     * time of this interceptor.
     */
    private final Semaphore mMemoryLock = new Semaphore(0, true);

    private long mTimeout = 60;
    private TimeUnit mTimeoutUnit = TimeUnit.SECONDS;

    /**
     * Constructs a new interceptor with a maximum capacity of maxBytes.
     *
     * @param maxBytes the initial maximum capacity
     */
    public SerializingLimitedInterceptor(long maxBytes) {
        // Permits are whole kilobytes rounded up, e.g. 1500 bytes gives 2 permits.
        mMemoryLock.release(getKB(maxBytes));
        mMaxBytesCapacity.addAndGet(maxBytes);
    }

    @Override
    public Alloc beforeMalloc(long currentTotalAllocSize, long justAllocSize) {
        // first we have to ensure that any recent capacity changes have been updated
        try {
            // This picks up any value from an overridden getCapacity(). When the capacity shrinks,
            // it may block up to the timeout.
            long maxAlloc = updateAndGetCapacity();

            // An allocation larger than the whole capacity can never be satisfied, so it is denied
            // at once instead of waiting.
            if (maxAlloc < justAllocSize) {
                return overrideAllocDecision(Alloc.DENY, currentTotalAllocSize, justAllocSize);
            }
        } catch (TimeoutException e) {
            return overrideAllocDecision(Alloc.DENY, currentTotalAllocSize, justAllocSize);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
            return overrideAllocDecision(Alloc.DENY, currentTotalAllocSize, justAllocSize);
        }

        // are there semaphore permits (i.e. memory pages) left for use?
        try {
            // The 1024L keeps the product in long arithmetic. Permits return only through
            // afterFree or a capacity increase, so the collection helps only if it leads to frees.
            if (mMemoryLock.availablePermits() * 1024L < justAllocSize) {
                LoggerFactory.getLogger(getClass())
                        .info("allocation of {} may potentially fit, performing some heap massage", justAllocSize);

                // try an additional garbage collection round, if we did not release enough bytes to fit
                System.gc();
            }

            // The semaphore is fair, so waiters are served in arrival order and a large request is
            // not overtaken by smaller ones.
            if (mMemoryLock.tryAcquire(getKB(justAllocSize), mTimeout, mTimeoutUnit)) {
                Alloc decision = overrideAllocDecision(Alloc.ALLOW, currentTotalAllocSize, justAllocSize);
                if (decision != Alloc.ALLOW) {
                    mMemoryLock.release(getKB(justAllocSize));
                }
                return decision;
            } else {
                return overrideAllocDecision(Alloc.DENY, currentTotalAllocSize, justAllocSize);
            }
        } catch (InterruptedException e) { // in case we have been interrupted, indicate an error
            Thread.currentThread().interrupt();
            return overrideAllocDecision(Alloc.DENY, currentTotalAllocSize, justAllocSize);
        }
    }

    /**
     * This releases the same rounded count that beforeMalloc acquired. It must be called with the
     * allocated size, and only for allowed allocations, or the permits drift.
     */
    @Override
    public void afterFree(long currentTotalAllocSize, long justAllocSize) {
        // release locked semaphore by equivalent amount of memory
        mMemoryLock.release(getKB(justAllocSize));
    }

    /**
     * Returns the size in Kilobytes, rounded up.
     *
     * @param bytes the bytes to compress
     * @return the compressed kb
     */
    private int getKB(long bytes) {
        // For example, 0 gives 0, 1024 gives 1 and 1025 gives 2.
        return (int) Math.ceil(bytes / 1024.0);
    }

    /**
     * Sets the new capacity of the ever growing or shrinking memory pool.
     * <p>
     * If the released amount of memory performing a shrinking exceeds the already used amount
     * this may result in undefined behaviour and most likely in {@link OutOfMemoryError} in
     * near future.
     * <p>
     * Calling this method may block waiting for the implicitly acquired lock or {@link TimeoutException}
     * if required but not returned within the defined timeframe.
     *
     * @param newMaxBytesCapacity value greater than 1024
     * @throws TimeoutException     if waiting time has been timed out
     * @throws InterruptedException if waiting thread has been interrupted and resumed
     * @throws IllegalArgumentException if the new capacity differs from the current one and is less than or equal 1024
     */
    public synchronized void setCapacity(long newMaxBytesCapacity) throws TimeoutException, InterruptedException {
        // This check runs before the 1024 check, so the current value is accepted even when it is
        // at most 1024.
        if (newMaxBytesCapacity == mMaxBytesCapacity.get()) {
            return;
        }

        if (newMaxBytesCapacity <= 1024) {
            throw new IllegalArgumentException();
        }

        long shiftedDiff = (newMaxBytesCapacity - mMaxBytesCapacity.get());

        int shift;
        // Both branches round the magnitude up. Growing by 1500 releases 2 permits. Shrinking by
        // 1500 gives floor(-1.46) = -2, so 2 permits are acquired.
        if (shiftedDiff > 0) {
            // allocating chunks requires to ceil round up to the kilobyte
            shift = getKB(shiftedDiff);
        } else {
            // freeing chunks requires to floor round down to the kilobyte
            shift = (int) Math.floor(shiftedDiff / 1024d);
        }

        if (shiftedDiff > 0) {
            mMemoryLock.release(shift);
        } else {
            // Shrinking waits until enough memory has been freed. On timeout, the capacity is left
            // unchanged.
            if (!mMemoryLock.tryAcquire(-shift, mTimeout, mTimeoutUnit)) {
                throw new TimeoutException("lowering capacity to " + newMaxBytesCapacity + " has been timed out");
            }
        }

        // The byte capacity is updated only after the permits have been adjusted.
        mMaxBytesCapacity.addAndGet(shiftedDiff);
    }

    /**
     * Sets the timeout for acquisition of a new memory chunk.
     *
     * @param timeout the timeout value
     * @param unit    the time unit
     */
    public void setTimeout(long timeout, TimeUnit unit) {
        // This timeout governs both allocation waits and capacity shrinking.
        mTimeout = timeout;
        mTimeoutUnit = unit;
    }

    /**
     * Runs on every beforeMalloc call.
     */
    private long updateAndGetCapacity() throws TimeoutException, InterruptedException {
        // apply capacity changes reported by getCapacity(), e.g. from a subclass
        setCapacity(getCapacity());
        return mMaxBytesCapacity.get();
    }

    /**
     * The overrider sees every outcome, including denials caused by a timeout or an interrupt.
     */
    private Alloc overrideAllocDecision(Alloc decision, long currentTotalAllocBytes, long justAllocBytes) {
        // fast early override if no overrider has been set
        if (mOverrider == null) {
            return decision;
        }

        return mOverrider.overrideAllocDecision(decision, currentTotalAllocBytes, justAllocBytes);
    }

    /**
     * Subclasses may override this to supply a changing capacity, which is applied at the next
     * beforeMalloc.
     */
    protected long getCapacity() {
        return mMaxBytesCapacity.get();
    }

    /**
     * Sets an allocation decision overriding interceptor.
     *
     * @param decisionOverrider the interceptor
     */
    public void setAllocDecisionOverrider(AllocDecisionOverrider decisionOverrider) {
        mOverrider = decisionOverrider;
    }
}
