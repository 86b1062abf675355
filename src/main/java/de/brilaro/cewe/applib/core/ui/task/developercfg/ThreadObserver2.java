package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.os.Handler;
import android.os.Looper;

import de.brilaro.cewe.applib.core.ui.UIController;

import org.slf4j.LoggerFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches the main thread for a lock: it posts a ping to the main thread every second and, when a
 * ping is not handled within {@link #BLOCKED_MS}, logs the main thread's stack.
 */
public final class ThreadObserver2
{
    static final long BLOCKED_MS = 5000;

    private static final ThreadObserver2 INSTANCE = new ThreadObserver2();

    private final AtomicBoolean mObserving = new AtomicBoolean();

    public static ThreadObserver2 getInstance()
    {
        return INSTANCE;
    }

    /**
     * Observes the main thread until the calling thread is interrupted; a second call while one
     * observes returns at once.
     */
    public void startObserving(UIController controller) throws InterruptedException
    {
        if (!mObserving.compareAndSet(false, true))
        {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        try
        {
            while (!Thread.currentThread().isInterrupted())
            {
                CountDownLatch ping = new CountDownLatch(1);
                main.post(ping::countDown);
                if (!ping.await(BLOCKED_MS, TimeUnit.MILLISECONDS))
                {
                    Throwable stack = new Throwable("main thread stack");
                    stack.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
                    LoggerFactory.getLogger(ThreadObserver2.class).error("main thread of " + controller.getClass().getSimpleName()
                            + " blocked for more than " + BLOCKED_MS + " ms", stack);
                    ping.await();
                }
                Thread.sleep(1000);
            }
        }
        finally
        {
            mObserving.set(false);
        }
    }
}
