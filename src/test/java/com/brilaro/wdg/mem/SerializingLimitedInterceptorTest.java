/*
 * Installs chains of malloc interceptors on the global MemoryManager. The tests check that a
 * SerializingLimitedInterceptor holds back an allocation that would pass its limit until a free
 * makes room, and denies one that could never fit. A Recorder at the end of each chain shows which
 * calls reach the interceptors after the limiter.
 */
package com.brilaro.wdg.mem;

import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.SurrogatePointer;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SerializingLimitedInterceptorTest {
    /**
     * Records what it is told.
     */
    private static final class Recorder implements IMallocInterceptor {
        /**
         * Synchronized because the second thread's allocation reports into this list while the
         * test thread reads it.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        public Alloc beforeMalloc(long currentTotal, long alloc) {
            calls.add("+" + alloc);
            return Alloc.ALLOW;
        }

        @Override
        public void afterFree(long currentTotal, long alloc) {
            calls.add("-" + alloc);
        }
    }

    @After
    public void reset() {
        // The interceptor is global state, so each test removes its chain to keep it from reaching
        // other tests.
        MemoryManager.setMallocInterceptor(null);
    }

    @Test
    public void holdsAnAllocationPastTheLimitUntilMemoryIsFreed() throws Exception {
        SerializingLimitedInterceptor limited = new SerializingLimitedInterceptor(10 * 1024);
        limited.setTimeout(10, TimeUnit.SECONDS);
        Recorder recorder = new Recorder();
        DispatchingInterceptor chain = new DispatchingInterceptor(new DebugInterceptor(), limited, recorder);
        MemoryManager.setMallocInterceptor(chain);
        assertSame(limited, chain.getFirstInstanceOf(SerializingLimitedInterceptor.class));

        MemoryManager.malloc("first", 8 * 1024);
        CountDownLatch done = new CountDownLatch(1);
        Thread second = new Thread(() -> {
            MemoryManager.malloc("second", 6 * 1024);
            done.countDown();
        });
        second.start();
        // 8192 + 6144 = 14336 bytes would exceed the 10240-byte limit, so the second thread must
        // still be blocked after 300 ms.
        assertFalse("must wait while 8 of 10 KB are used", done.await(300, TimeUnit.MILLISECONDS));

        MemoryManager.free(SurrogatePointer.create("first", 8 * 1024));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // the chain reported both allocations and the free
        assertTrue(recorder.calls.containsAll(Arrays.asList("+8192", "-8192", "+6144")));
        MemoryManager.free(SurrogatePointer.create("second", 6 * 1024));
    }

    @Test
    public void deniesWhatNeverFitsWithoutAskingLaterInterceptors() {
        Recorder recorder = new Recorder();
        MemoryManager.setMallocInterceptor(new DispatchingInterceptor(new SerializingLimitedInterceptor(4 * 1024), recorder));
        try {
            MemoryManager.malloc("huge", 5 * 1024);
            fail();
        } catch (OutOfMemoryError expected) {
            // denied at once
        }
        // 5120 bytes exceed the whole 4096-byte limit, so no free could ever make room; the empty
        // recorder shows that the denial stops the chain.
        assertTrue(recorder.calls.isEmpty());
    }
}
