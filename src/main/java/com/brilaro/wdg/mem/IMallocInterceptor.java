package com.brilaro.wdg.mem;

/**
 * Definition of a malloc injector which allows us to perform some stuff before or after a
 * malloc block was called.
 */
public interface IMallocInterceptor {

    /**
     * The decision for an allocation to deny or allow it.
     */
    enum Alloc {
        /**
         * DispatchingInterceptor checks only for DENY, so any other return lets a chained
         * allocation proceed. beforeMalloc receives the total before the allocation, while
         * afterFree receives the total after the free.
         */
        ALLOW, DENY
    }

    /**
     * Called before the underlying malloc call is performed. You should try to write only thread safe code
     * with as little synchronization primitives as possible, to keep the stack as performant
     * as possible.
     *
     * @param currentTotalAllocSize the actual allocated memory before this call
     * @param justAllocSize         the allocated memory for the current malloc call
     * @return alloc decision:
     * <ul>
     *   <li>{@link Alloc#ALLOW} will allocate the memory as usual</li>
     *   <li>{@link Alloc#DENY} will intercept the stack and returns an error to the caller</li>
     * </ul>
     */
    Alloc beforeMalloc(long currentTotalAllocSize, long justAllocSize);

    /**
     * Called after memory has been freed. You should try to write only thread safe code
     * with as little synchronization primitives as possible, to keep the stack as performant
     * as possible.
     *
     * @param currentTotalAllocSize the actual allocated memory after freeing it
     * @param justAllocSize         the allocated memory which has been freed
     */
    void afterFree(long currentTotalAllocSize, long justAllocSize);
}
