/*
 * Exercises the concurrency helpers: chaining and awaiting tasks, interruption and failures
 * returned as AsyncErr, scope-bound executors that delay or discard work, scope ownership per
 * owner object, and progress animation and weighting.
 */
package std.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import std.Err;
import std.Result;

public class TaskTest {

    @Test
    public void taskRunsInBackgroundAndWhenDoneChains() {
        Task<Integer> t = Task.create(Exec.inBackground(), () -> Result.ok(20));
        // whenDone runs after the first task, on another executor: 20 * 2 + 2 = 42.
        Task<Integer> doubled = t.whenDone(Exec.inLimitedBackground(), r -> Result.ok(r.get() * 2 + 2));
        Result<Integer, Err<?>> r = doubled.await();
        assertEquals(Integer.valueOf(42), r.get());
    }

    @Test
    public void interruptEndsAWaitingTaskAndFailuresBecomeErrors() throws InterruptedException {
        // The latch makes sure the task is already sleeping before interrupt() is called.
        CountDownLatch started = new CountDownLatch(1);
        Task<Integer> sleeper = Task.create(Exec.inBackground(), () -> {
            started.countDown();
            Thread.sleep(60000);
            return Result.ok(1);
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        sleeper.interrupt();
        Result<Integer, AsyncErr> r = sleeper.await();
        assertEquals(AsyncErr.AsyncErrType.Interrupted, r.getErr().getType());

        // An exception thrown inside the task body comes back from await() as a Failed error.
        Result<Object, AsyncErr> failed = Task.create(Exec.blocking(), () -> {
            throw new IllegalStateException("boom");
        }).await();
        assertEquals(AsyncErr.AsyncErrType.Failed, failed.getErr().getType());
    }

    @Test
    public void delayedScopeSubmitsOnceWhenValidAgain() {
        Object owner = new Object();
        Scope scope = Scopes.enter(owner);
        scope.setValid(false);
        int[] runs = new int[1];
        // Both executors are bound to an invalid scope. Delay accepts the job and holds it,
        // Discard refuses it with an error, and neither runs it yet.
        Executor delayed = Exec.inScope(Exec.blocking(), Exec.WhenOutOfScope.Delay, scope);
        Executor discard = Exec.inScope(Exec.blocking(), Exec.WhenOutOfScope.Discard, scope);

        assertTrue(delayed.submit(() -> runs[0]++).isOk());
        assertTrue(discard.submit(() -> runs[0] += 100).hasErr());
        assertEquals(0, runs[0]);

        // When the scope becomes valid, the delayed job runs once; a later invalid-then-valid
        // cycle does not run it a second time.
        scope.setValid(true);
        assertEquals(1, runs[0]);
        scope.setValid(false);
        scope.setValid(true);
        assertEquals(1, runs[0]);
    }

    @Test
    public void leavingAnOlderScopeKeepsTheOwnersNewerScopeLeavable() {
        Object owner = new Object();
        Scope first = Scopes.enter(owner);
        Scope second = Scopes.enter(owner);
        // Leaving the older scope leaves the newer one valid, and leaving by owner then ends the
        // newer one.
        assertTrue(Scopes.leave(first));
        assertTrue(second.isValid());
        assertTrue(Scopes.leave(owner));
        assertFalse(second.isValid());
    }

    @Test
    public void animateEndsExactlyOnTheEndValue() {
        java.util.List<Float> published = new java.util.ArrayList<>();
        Progress.ProgressBuilder.animate(new Progress.ProgressFloat() {
            @Override
            protected void onProgressPublished(Float progress) {
                published.add(progress);
            }
        }, 0f, 1f, 110);
        // The last published value is exactly the end value 1, and no value goes past it.
        assertEquals(1f, published.get(published.size() - 1), 0f);
        assertTrue(java.util.Collections.max(published) <= 1f);
    }

    @Test
    public void subProgressesAddUpWeightedAndCapped() {
        float[] last = new float[1];
        Progress<Float> parent = new Progress<Float>() {
            @Override
            public boolean isInterrupted() {
                return false;
            }

            @Override
            public void publishProgress(Float progress) {
                last[0] = progress;
            }
        };
        // The sub-progresses are weighted 0.25 and 0.75, so the parent receives their sum: 1 *
        // 0.25 + 0.5 * 0.75 = 0.625.
        java.util.List<Progress<Float>> subs = Progress.ProgressBuilder.createSubProgress(parent, 0.25f, 0.75f);
        subs.get(0).publishProgress(1f);
        subs.get(1).publishProgress(0.5f);
        assertEquals(0.625f, last[0], 1e-6);
        // A negative value reaches the parent unweighted, as -1.
        subs.get(1).publishProgress(-1f);
        assertEquals(-1f, last[0], 1e-6);
    }
}
