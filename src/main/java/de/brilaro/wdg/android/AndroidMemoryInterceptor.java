package de.brilaro.wdg.android;

import android.os.Debug;

import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.mem.SerializingLimitedInterceptor;

import org.slf4j.LoggerFactory;

/**
 * At creation, a snapshot of the native heap size is taken, which is
 * subtracted from the capacity.
 */
public class AndroidMemoryInterceptor extends SerializingLimitedInterceptor {
    /**
     * Memory reserved for the Android system: 256 MB.
     */
    private static final long ANDROID_SYSTEM_SIZE = 256 * 1024 * 1024;
    /**
     * The native heap size at creation is subtracted, so only later growth counts against the
     * limit.
     */
    private final long mInitialNativeHeap = Debug.getNativeHeapSize();
    private boolean mDebug;

    public AndroidMemoryInterceptor() {
        super(getActualCapacity());
    }

    @Override
    protected long getCapacity() {
        if (mDebug) {
            long val = getActualCapacity() - mInitialNativeHeap;
            LoggerFactory.getLogger(getClass()).debug("current capacity: {}", val);
            return val;
        } else {
            return getActualCapacity() - mInitialNativeHeap;
        }
    }

    /**
     * For example, a 2 GB commit limit with 3 GB physical memory gives min(1.8 GB, 2.75 GB) = 1.8
     * GB, minus the current Java heap.
     */
    private static long getActualCapacity() {
        // at most 90% of the commit limit, leaving the system size to the os
        long defaultNativeHeapCapacity = (long) Math.min(MemoryManager.getMemoryCommitLimit() * 0.9f, MemoryManager.getPhysicalMemorySize() - ANDROID_SYSTEM_SIZE);
        long defaultVMMemCapacity = Runtime.getRuntime().totalMemory();
        return defaultNativeHeapCapacity - defaultVMMemCapacity;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }
}
