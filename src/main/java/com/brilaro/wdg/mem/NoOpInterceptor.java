/*
 * A single shared, stateless interceptor that allows every allocation and does nothing when memory
 * is freed.
 */
package com.brilaro.wdg.mem;

/**
 * A no op which does nothing but for intercepting everything.
 */
public class NoOpInterceptor implements IMallocInterceptor {
    private static final NoOpInterceptor sInstance = new NoOpInterceptor();

    /**
     * Private so that sInstance stays the only instance, which callers reach through getInstance.
     */
    private NoOpInterceptor() {
    }

    public static NoOpInterceptor getInstance() {
        return sInstance;
    }

    @Override
    public Alloc beforeMalloc(long currentTotalAllocSize, long justAllocSize) {
        return Alloc.ALLOW;
    }

    @Override
    public void afterFree(long currentTotalAllocSize, long justAllocSize) {

    }
}
