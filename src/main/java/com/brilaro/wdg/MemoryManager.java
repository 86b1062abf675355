package com.brilaro.wdg;

import com.brilaro.wdg.internal.Native;
import com.brilaro.wdg.mem.IMallocInterceptor;
import com.brilaro.wdg.mem.NoOpInterceptor;

import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Accounts the memory of bitmaps and decoder buffers, which lives outside of the Java heap. Each
 * malloc asks the installed interceptor first; a denied allocation fails with an OutOfMemoryError.
 * Each free tells the interceptor afterwards.
 */
public final class MemoryManager {
    private static final AtomicLong sTotal = new AtomicLong();
    private static volatile IMallocInterceptor sInterceptor = NoOpInterceptor.getInstance();

    private MemoryManager() {
    }

    public static void setMallocInterceptor(IMallocInterceptor interceptor) {
        sInterceptor = interceptor == null ? NoOpInterceptor.getInstance() : interceptor;
    }

    public static IMallocInterceptor getMallocInterceptor() {
        return sInterceptor;
    }

    /**
     * @return the bytes currently accounted
     */
    public static long getTotalAllocated() {
        return sTotal.get();
    }

    public static void malloc(SurrogatePointer pointer) {
        malloc(pointer.getOwner(), pointer.getBytes());
    }

    /**
     * Accounts the given bytes or throws an OutOfMemoryError if the interceptor denies them.
     */
    public static void malloc(Object owner, long bytes) {
        if (sInterceptor.beforeMalloc(sTotal.get(), bytes) == IMallocInterceptor.Alloc.DENY) {
            throw new OutOfMemoryError("allocation of " + bytes + " bytes denied for " + owner);
        }
        sTotal.addAndGet(bytes);
    }

    public static void free(SurrogatePointer pointer) {
        long total = sTotal.addAndGet(-pointer.getBytes());
        sInterceptor.afterFree(total, pointer.getBytes());
    }

    /**
     * True if the interceptor lets allocations pass without a limit, so that an OutOfMemoryError
     * means the memory is really exhausted.
     */
    public static boolean isOvercommitting() {
        return sInterceptor instanceof NoOpInterceptor;
    }

    /**
     * Wraps native memory into a direct buffer in native byte order, without copying.
     */
    public static ByteBuffer getByteBufferFromAddress(long address, long size) {
        Native.ensure();
        return nativeNewDirectByteBuffer(address, size).order(ByteOrder.nativeOrder());
    }

    public static long getPhysicalMemorySize() {
        java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            return ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize();
        }
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * The memory the system lets this process commit: physical memory plus swap.
     */
    public static long getMemoryCommitLimit() {
        java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sun = (com.sun.management.OperatingSystemMXBean) os;
            return sun.getTotalMemorySize() + sun.getTotalSwapSpaceSize();
        }
        return Runtime.getRuntime().maxMemory();
    }

    private static native ByteBuffer nativeNewDirectByteBuffer(long address, long size);
}
