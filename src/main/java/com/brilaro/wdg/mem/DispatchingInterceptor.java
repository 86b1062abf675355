package com.brilaro.wdg.mem;

/**
 * Builds a chain or tree of different interceptors to allow to aggregate different
 * types of interceptors.
 */
public class DispatchingInterceptor implements IMallocInterceptor {
    private IMallocInterceptor[] mOthers;

    public DispatchingInterceptor(IMallocInterceptor... others) {
        // Copying the array means later changes to the caller's array leave the chain unchanged.
        // The interceptors themselves are still shared.
        mOthers = others.clone(); // shallow copy
    }

    @Override
    public Alloc beforeMalloc(long currentTotal, long alloc) {
        for (IMallocInterceptor other : mOthers) {
            // The first DENY ends the loop. Later interceptors are never asked, and earlier ones
            // that returned ALLOW are not told of the denial. An empty chain always allows.
            if (other.beforeMalloc(currentTotal, alloc) == Alloc.DENY) {
                return Alloc.DENY;
            }
        }

        return Alloc.ALLOW;
    }

    @Override
    public void afterFree(long currentTotal, long alloc) {
        for (IMallocInterceptor other : mOthers) {
            // Every interceptor is notified, in array order, whatever it decided before.
            other.afterFree(currentTotal, alloc);
        }
    }

    /**
     * Searches for the first instance of an interceptor which is assignable to the given class on the one
     * hand and castable to the given class on the other hand.
     *
     * @param tClass the class to search for
     * @param <E>    the return type
     * @return  the found instance or null
     */
    @SuppressWarnings("unchecked")
    public <E extends IMallocInterceptor> E getFirstInstanceOf(Class<E> tClass) {
        for (IMallocInterceptor interceptor : mOthers) {
            // Subclasses match too. The first match in constructor order wins.
            if (tClass.isAssignableFrom(interceptor.getClass())) {
                return (E) interceptor;
            }
        }

        return null;
    }
}
