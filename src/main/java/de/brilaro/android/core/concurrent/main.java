package de.brilaro.android.core.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs code on the main (UI) thread.
 */
@SuppressWarnings("checkstyle:TypeName")
public final class main {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private main() {
    }

    public static boolean isMain() {
        // by thread: view-inflating threads set the main looper as their own (UIController.asyncViewInit)
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Runs the code at once when called on the main thread, else posts it there.
     */
    public static void run(Runnable code) {
        if (isMain()) {
            code.run();
        } else {
            sHandler.post(code);
        }
    }

    /**
     * Always posts the code, also when called on the main thread.
     */
    public static void runLater(Runnable code) {
        sHandler.post(code);
    }

    public static void runDelayed(long delayMillis, Runnable code) {
        sHandler.postDelayed(code, delayMillis);
    }

    public static void runDelayed(Runnable code, long delayMillis) {
        sHandler.postDelayed(code, delayMillis);
    }

    /**
     * Runs the code on the main thread and returns when it is done; an exception of the code is
     * thrown here. Waiting cannot be interrupted (an interrupt is kept for the caller).
     */
    public static void runNow(Runnable code) {
        if (isMain()) {
            code.run();
            return;
        }
        Waiter w = new Waiter(code);
        sHandler.post(w);
        boolean interrupted = false;
        while (true) {
            try {
                w.done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        w.rethrow();
    }

    /**
     * Runs the code on the main thread and returns when it is done; an exception of the code is
     * thrown here.
     *
     * @throws InterruptedException if the caller is interrupted while waiting; the code may still run
     */
    public static void ran(Runnable code) throws InterruptedException {
        if (isMain()) {
            code.run();
            return;
        }
        Waiter w = new Waiter(code);
        sHandler.post(w);
        w.done.await();
        w.rethrow();
    }

    private static final class Waiter implements Runnable {
        final CountDownLatch done = new CountDownLatch(1);
        final Runnable code;
        final AtomicReference<Throwable> failure = new AtomicReference<>();

        Waiter(Runnable code) {
            this.code = code;
        }

        @Override
        public void run() {
            try {
                code.run();
            } catch (RuntimeException | Error e) {
                failure.set(e);
            } finally {
                done.countDown();
            }
        }

        void rethrow() {
            Throwable t = failure.get();
            if (t instanceof Error) {
                throw (Error) t;
            }
            if (t != null) {
                throw (RuntimeException) t;
            }
        }
    }
}
