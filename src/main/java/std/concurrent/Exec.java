/*
 * Central registry of the program's executors. A static block installs the default
 * executor-service factory, builds the shared thread pools through init(), detects which UI thread
 * counts as main, and starts a one-thread daemon scheduler. The in... accessors read the static
 * fields at call time, so setMainExecutor, init and setTaggedExecutorProvider change what later
 * calls return. The from() adapters turn java.util.concurrent executors into this package's
 * Executor and report rejection as an Ignored AsyncErr instead of throwing. inScope and post add
 * scope checks or delays on top of any Executor.
 */
package std.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.annotation.Nullable;
import javax.swing.SwingUtilities;

import std.Environment;
import std.FeaturesLang;
import std.Lang;
import std.None;
import std.Panic;
import std.Result;

public final class Exec {

    /**
     * Every thread factory here reads this when it creates a thread, not when the pool is built.
     * While it is null, the Thread constructor picks its default group.
     */
    private static ThreadGroup sThreadGroup;

    /**
     * Used only by the background pool: no core threads and an effectively unbounded maximum.
     */
    private static final int MAX_THREADS = Integer.MAX_VALUE;
    private static final int CORE_POOL_SIZE = 0;

    private static final String THREAD_IDLE_NAME = "Exec_IDLE";
    private static final String THREAD_IDLE_NAME_HEAVY = THREAD_IDLE_NAME + "_HEAVY";
    private static final String THREAD_IDLE_NAME_LIGHT = THREAD_IDLE_NAME + "_LIGHT";

    private static Executor sLightBackground;
    private static Executor sHeavyBackground;
    private static Executor sMainBackground;
    private static Executor sGCDExecutor;
    private static TaggedExecutorProvider sTaggedExecutorProvider;
    private static MainHandler sMainHandler;

    /**
     * Holds the single daemon thread that post() uses to delay submissions. It is created after
     * the handler is detected, so it joins that handler's thread group.
     */
    private static final ScheduledExecutorService sScheduler;
    /**
     * Read by init() and newFixedThreadPool. After the static block it is never null, because
     * setExecutorServiceFactory replaces null with a default.
     */
    static ExecutorServiceFactory sExecutorServiceFactory;

    static {
        // Order matters here. init() reads sExecutorServiceFactory, so the default factory must be
        // in place first. The scheduler needs sThreadGroup, so it comes after handler detection.
        setExecutorServiceFactory(null);
        init();
        sMainHandler = detectHandler();
        Lang.println("auto detected mainExecutor: {}", sMainHandler);
        sThreadGroup = sMainHandler.getThreadGroup();
        sScheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(sThreadGroup, r, "scheduler");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * allows to provide another implementation of an executor service, e.g. with a non-standard thread implementation.
     */
    public static void setExecutorServiceFactory(ExecutorServiceFactory factory) {
        // A null argument restores the default, which builds a plain ThreadPoolExecutor from the
        // arguments. A factory only affects pools built afterwards, by init() or
        // newFixedThreadPool.
        sExecutorServiceFactory = factory != null ? factory : new ExecutorServiceFactory() {
            @Override
            public java.util.concurrent.ExecutorService create(int a, int b, int c, TimeUnit unit, BlockingQueue<Runnable> queue, ThreadFactory factory) {
                return new ThreadPoolExecutor(a, b, c, unit, queue, factory);
            }
        };
    }

    /**
     * Rebuilds the four shared executors from the current factory and sets the tag provider back
     * to its default. A second call replaces the pools without shutting the old ones down here,
     * and it also drops any custom tag provider.
     */
    public static void init() {
        ThreadFactory idleThreadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(sThreadGroup, r);
                t.setDaemon(true);
                t.setName(THREAD_IDLE_NAME);
                return t;
            }
        };

        // With no core threads and a SynchronousQueue, nothing is buffered. Each submit hands its
        // task to an idle thread or starts a new one, and idle threads end after three
        // microseconds, so the thread count follows the number of tasks running at once.
        sGCDExecutor = Exec.from(sExecutorServiceFactory.create(CORE_POOL_SIZE, MAX_THREADS, 3, TimeUnit.MICROSECONDS,
                new SynchronousQueue<Runnable>(),
                idleThreadFactory));

        // At least four threads, otherwise one fewer than the processor count: 8 processors give
        // 7, and 2 processors give 4.
        int hugePoolSize = Math.max(4, Runtime.getRuntime().availableProcessors() - 1);

        // Core and maximum are equal and the LinkedBlockingQueue is unbounded, so at most
        // hugePoolSize tasks run at once and the rest wait in the queue.
        sHeavyBackground = Exec.from(sExecutorServiceFactory.create(hugePoolSize, hugePoolSize, 3, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(sThreadGroup, r);
                        t.setDaemon(true);
                        t.setName(THREAD_IDLE_NAME_HEAVY);
                        return t;
                    }
                }));

        // Twice the processor count, e.g. 4 processors give 8 low-priority threads. As in the
        // heavy pool, extra tasks wait in the queue.
        int lowCnt = Runtime.getRuntime().availableProcessors() * 2;

        sLightBackground = Exec.from(sExecutorServiceFactory.create(lowCnt, lowCnt, 3, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(sThreadGroup, r);
                        t.setDaemon(true);
                        t.setPriority(Thread.MIN_PRIORITY);
                        t.setName(THREAD_IDLE_NAME_LIGHT);
                        return t;
                    }
                }));
        // One thread and an unbounded queue, so tasks submitted here run one at a time, in
        // submission order, off the main thread.
        sMainBackground = Exec.from(Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(sThreadGroup, r);
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                t.setName("MAIN_BACKGROUND");
                return t;
            }
        }));
        // reset tagged backgrounds, they depend on the sGCDExecutor
        setTaggedExecutorProvider(null);
    }

    private Exec() {
        throw new InternalError();
    }

    /**
     * Replaces the handler used by inMain and isMainThread and adopts its thread group for threads
     * created from now on. Pool threads that already exist keep their group.
     */
    public static void setMainExecutor(MainHandler executor) {
        Exec.sMainHandler = executor;
        Exec.sThreadGroup = Exec.sMainHandler.getThreadGroup();
    }

    /**
     * If the argument is an ExecutorService, the returned Executor finalizes: once it becomes
     * unreachable, the garbage collector can shut the wrapped service down.
     */
    public static Executor from(java.util.concurrent.Executor executor) {
        return from(executor, true, true);
    }

    /**
     * Same adapter without finalization. The wrapped service is never shut down through the
     * returned Executor, which has no shutdown method.
     */
    public static Executor nonFinalizingFrom(java.util.concurrent.Executor executor) {
        return from(executor, true, false);
    }

    /**
     * Both branches turn a RejectedExecutionException, e.g. from a shut-down service, into an
     * Ignored AsyncErr, so callers check the Result instead of catching. Other exceptions thrown
     * by execute still reach the caller.
     */
    private static Executor from(final java.util.concurrent.Executor executor, final boolean protectAgainstThreadLocalLeaks, final boolean finalizing) {

        if (finalizing && executor instanceof java.util.concurrent.ExecutorService) {
            return new FinalizableDelegateExectorService(new ExecutorService() {

                java.util.concurrent.ExecutorService mExec = (java.util.concurrent.ExecutorService) executor;

                @Override
                public void shutdown() {
                    mExec.shutdown();
                }

                @Override
                public void shutdownNow() {
                    mExec.shutdownNow();
                }

                @Override
                public Result<None, AsyncErr> submit(Runnable command) {
                    try {
                        // The feature flag is read on each submit, so switching it affects later
                        // submissions without rebuilding the executor.
                        if (protectAgainstThreadLocalLeaks && ! FeaturesLang.DisableThreadLocalLeakProtection.isActive()) {
                            mExec.execute(protectThreadLocals(command));
                        } else {
                            mExec.execute(command);
                        }
                        return Result.none();
                    } catch (RejectedExecutionException e) {
                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, e));
                    }
                }
            });
        }

        return new Executor() {
            @Override
            public Result<None, AsyncErr> submit(Runnable command) {
                try {
                    if (protectAgainstThreadLocalLeaks && ! FeaturesLang.DisableThreadLocalLeakProtection.isActive()) {
                        executor.execute(protectThreadLocals(command));
                    } else {
                        executor.execute(command);
                    }
                    return Result.none();
                } catch (RejectedExecutionException e) {
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, e));
                }
            }
        };
    }

    /**
     * Threads are named with a running number: the name "io" gives "io (0)", "io (1)" and so on.
     * They are not marked daemon here, so each takes the daemon status of the thread that creates
     * it.
     */
    public static ExecutorService newFixedThreadPool(int threadCount, final String name, final int priority) {
        return newFixedThreadPool(threadCount, new ThreadFactory() {
            int no;

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(sThreadGroup, r);
                t.setName(name + " (" + no + ")");
                t.setPriority(priority);
                no++;
                return t;
            }
        });
    }

    /**
     * Core and maximum both equal threadCount and the queue is unbounded. Unlike from(), the
     * thread-local wrapper is applied whatever the feature flag says.
     */
    public static ExecutorService newFixedThreadPool(int threadCount, ThreadFactory threadFactory) {
        return new FinalizableDelegateExectorService(new ExecutorService() {

            final java.util.concurrent.ExecutorService mService = sExecutorServiceFactory.create(threadCount, threadCount, 1, TimeUnit.DAYS, new LinkedBlockingQueue<Runnable>(), threadFactory);

            @Override
            public void shutdown() {
                mService.shutdown();
            }

            @Override
            public void shutdownNow() {
                mService.shutdownNow();
            }

            @Override
            public Result<None, AsyncErr> submit(Runnable task) {
                try {
                    mService.execute(protectThreadLocals(task));
                    return Result.none();
                } catch (RejectedExecutionException e) {
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, e));
                }
            }
        });

    }

    /**
     * The shutdown calls are ignored, so a shared executor can be handed to code that expects an
     * ExecutorService without that code being able to stop it.
     */
    public static ExecutorService unstoppable(final Executor executor) {
        return new ExecutorService() {
            @Override
            public Result<None, AsyncErr> submit(Runnable command) {
                return executor.submit(command);
            }

            @Override
            public void shutdown() {

            }

            @Override
            public void shutdownNow() {

            }
        };
    }

    /**
     * Runs the command on the calling thread before submit returns. Anything the command throws
     * reaches the caller, and otherwise the result is always none.
     */
    public static Executor blocking() {
        return new Executor() {
            @Override
            public Result<None, AsyncErr> submit(Runnable command) {
                command.run();
                return Result.none();
            }
        };
    }

    public static Executor inLimitedBackground() {
        return sHeavyBackground;
    }

    /**
     * a background thread that puts a lower load on the system. The priority of those threads is set to a minimum
     */
    public static Executor inLowPriority() {
        return sLightBackground;
    }

    /**
     * calls will be routed to the gui thread.
     * */
    public static Executor inMain() {
        // Asks the current handler on every call, so a later setMainExecutor is seen by subsequent
        // callers.
        return sMainHandler.getExecutor();
    }

    /**
     * returns a background executor which should be used to process many async tasks. If your thread needs to sleep
     * (e.g. for a queue) use a dedicated background thread (attention: they are expensive)
     */
    public static Executor inBackground() {
        // The unbounded pool: a task never waits for a free thread, but each task running at the
        // same time may cost a new thread.
        return sGCDExecutor;
    }

    /**
     * Delegates to the tag provider. The default provider ignores the tag, null included, and
     * returns inBackground().
     */
    public static Executor in(@Nullable String tag) {
        return sTaggedExecutorProvider.get(tag);
    }

    public static void setTaggedExecutorProvider(@Nullable TaggedExecutorProvider tagedExecutorProvider) {
        if (tagedExecutorProvider == null) {
            Exec.sTaggedExecutorProvider = new TaggedExecutorProvider() {
                @Override
                public Executor get(@Nullable String tag) {
                    return inBackground();
                }
            };
        } else {
            Exec.sTaggedExecutorProvider = tagedExecutorProvider;
        }

    }

    public interface TaggedExecutorProvider {
        Executor get(@Nullable String tag);
    }

    public static Executor inMainBackground() {
        return sMainBackground;
    }

    /**
     * returns a new executor which offloads any submitted tasks to the given executor, after the given time expired.
     * Note, the time starts counting as soon as you call submit
     */
    public static Executor post(final Executor callback, long timeout, TimeUnit timeUnit) {
        return new Executor() {
            @Override
            public Result<None, AsyncErr> submit(final Runnable command) {
                // submit returns none as soon as the delay is scheduled. Whether callback accepts
                // the command is only known when the timer fires on the scheduler thread. For
                // example, post(inMain(), 2, SECONDS).submit(r) returns at once and hands r to the
                // main executor about two seconds later.
                sScheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        Result<None, AsyncErr> result = callback.submit(command);
                        if (result.hasErr()) {
                            // A rejected Task has its future completed with a
                            // CancellationException that names the dead executor. Any other
                            // Runnable is only logged.
                            if (command instanceof Task) {
                                ((Task)command).getFuture().setException(new CancellationException("posted executor " + callback + " is already dead: " + result.getErr()));
                            } else {
                                Lang.println("cannot submit {}, the executor {} rejected: {}", command, callback, result.getErr());
                            }
                        }
                    }
                }, timeout, timeUnit);
                return Result.none();
            }
        };
    }

    /**
     * Throws Panic carrying the given text when the caller is not on the thread the current
     * handler treats as main.
     */
    public static void assertMainThread(String additionalInfo) throws Panic {
        if (!isMainThread()) {
            throw new Panic(additionalInfo);
        }
    }

    public static void assertMainThread() throws Panic {
        assertMainThread("");
    }

    public static void assertNotMainThread() throws Panic {
        if (isMainThread()) {
            throw new Panic();
        }
    }

    public static boolean isMainThread() {
        return sMainHandler.isMainDispatchThread();
    }

    /**
     * tasks are submitted to the given executor while the scope is valid. If the scope is invalid:
     *
     * - Delay: the task is submitted once the scope becomes valid again. If the executor then refuses to accept
     *      the task, a DeadlockError is thrown.
     * - any other strategy: the task is rejected with an Ignored error.
     *
     * dependent tasks are never notified that the scope became valid again, additional treatment is necessary!
     */
    public static Executor inScope(final Executor executor, final WhenOutOfScope whenOutOfScope, final Scope scope) {
        return new Executor() {
            @Override
            public Result<None, AsyncErr> submit(final Runnable command) {
                // Validity is checked once, at submit time. A command handed on while the scope
                // was valid is not withdrawn if the scope later turns invalid.
                if (scope.isValid()) {
                    return executor.submit(command);
                } else if (whenOutOfScope == WhenOutOfScope.Delay) {
                    // submit the task once the scope becomes valid again
                    scope.addListener(new Scope.ScopeListener() {
                      @Override
                      public void onStatusChanged(Scope changedScope) {
                        // Changes to invalid are ignored, and the listener stays registered until
                        // the scope becomes valid.
                        if (changedScope.isValid() == false) {
                            return;
                        }
                        // it is valid again, lets pass this up, once
                        scope.removeListener(this);
                        // The listener removes itself before submitting, so the command is
                        // submitted once even if the scope changes again. A rejection at this
                        // point cannot reach the original caller as a Result, so it is thrown as
                        // DeadlockError out of the listener callback.
                        Result<None, AsyncErr> res = executor.submit(command);
                        if (res.hasErr()) {
                            Lang.println("failed to submit delayed action, expect a stall: {}", res.getErr());
                            throw new DeadlockError("detected a possible deadlock-situation. The executor "+executor+" rejected task execution, triggered by scope "+scope+". Depending tasks will never get executed.");
                        }
                      }
                    });
                    // Reported as accepted even though the command is only waiting on the scope.
                    // Each delayed submit registers its own listener.
                    return Result.none();
                } else {
                    // the scope is invalid, reject the task
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, "the scope " + scope + " is invalid"));
                }
            }
        };
    }

    /**
     * Extends Error, so handlers that catch Exception do not intercept it.
     */
    public static class DeadlockError extends Error {
        public DeadlockError(String message) {
            super(message);
        }
    }

    /**
     * Android is chosen from the platform check alone. On Java SE, JavaFX is tried before Swing,
     * and each candidate must also accept a no-op task. A handler whose class loads but whose
     * submit throws, e.g. JavaFX's runLater before the toolkit has started, is skipped. A missing
     * library shows up as NoClassDefFoundError and is skipped as well. If neither handler works,
     * Custom's dedicated thread becomes the main thread.
     */
    private static MainHandler detectHandler() {
        if (Environment.getJavaPlatform() == Environment.JavaPlatform.Android) {
            return new Android();

        }

        Lang.println("detected Java SE platform");
        for (String handler : new String[]{"std.concurrent.Exec$JavaFX", "std.concurrent.Exec$JavaSwing"}) {
            try {
                Class<?> c = Class.forName(handler);
                Constructor<?> constructor = c.getDeclaredConstructor();
                constructor.setAccessible(true);
                MainHandler res = (MainHandler) constructor.newInstance();
                // test if the handler also works and is not only defined
                res.getExecutor().submit(() -> {
                });
                return res;
            } catch (Exception | NoClassDefFoundError e) {
                Lang.println("handler {} is currently not supported. Reason: {}", handler, e);
            }
        }
        return new Custom();
    }


    private static Runnable protectThreadLocals(Runnable command) {
        return command;
    }

    /**
     * can be used to change the behavior of the inMain() method.
     */
    public interface MainHandler {
        boolean isMainDispatchThread();

        Executor getExecutor();

        ThreadGroup getThreadGroup();
    }

    public interface ExecutorServiceFactory {
        /**
         * The int argument is the keep-alive amount in the given TimeUnit, passed as such to
         * ThreadPoolExecutor by the default factory. For example, init() asks for 3 microseconds
         * for the background pool.
         */
        java.util.concurrent.ExecutorService create(int corePoolSize, int maximumPoolSize, int keepAliveTimeUnit, TimeUnit milliseconds, BlockingQueue<Runnable> queue, ThreadFactory factory);
    }

    public enum WhenOutOfScope {
        /**
         * this guarantees that no more callbacks are getting executed if the scope is invalid.
         */
        Interrupt,
        /**
         * no callbacks get submitted to the underlying executor. This may be a bad idea if the underlying executor does
         * not support any tasks which is started outside a scope (it needs to run in order for the scope to become valid etc)
         */
        Discard,

        /**
         * pending callbacks get submitted for execution. This strategy unfortunately does not permit any kind of interruptions
         * once invalid, so better be sure and use another strategy (e.g. disconnect as early as possible)
         */
        Delay,
        /**
         * callbacks are not submitted while the scope is invalid.
         */
        Ignore
    }

    /**
     * fallback main handler which uses a dedicated thread.
     */
    public static class Custom implements MainHandler {
        /**
         * Replaced together with mThread by setExecutor. By default it runs tasks one at a time on
         * a single daemon thread.
         */
        Executor mExec;

        private Thread mThread;
        private ThreadGroup mThreadGroup;

        {
            // The factory records the thread and its group when the executor creates it, which
            // happens on the first submit. Until then isMainDispatchThread is false for every
            // thread and getThreadGroup returns null.
            mExec = Exec.from(Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "customMainThread");
                    mThreadGroup = t.getThreadGroup();
                    t.setDaemon(true);
                    mThread = t;
                    return t;
                }
            }));
        }

        @Override
        public ThreadGroup getThreadGroup() {
            return mThreadGroup;
        }

        @Override
        public Executor getExecutor() {
            return mExec;
        }

        @Override
        public boolean isMainDispatchThread() {
            return mThread == Thread.currentThread();
        }

        /**
         * Swaps both the executor and the thread it treats as main, so getExecutor and
         * isMainDispatchThread stay consistent. Exec's own thread group is not updated by this.
         */
        public void setExecutor(Thread executorThread, Executor executor) {
            mExec = executor;
            mThread = executorThread;
        }
    }

    public static class Android implements MainHandler {

        final Handler mHandler;
        final Executor mExec;

        {
            // Tasks are posted to the main looper. Handler.post returns false when the looper is
            // quitting, and that becomes an Ignored error.
            mHandler = new Handler(Looper.getMainLooper());
            mExec = new Executor() {
                @Override
                public Result<None, AsyncErr> submit(Runnable task) {
                    if (mHandler.post(task)) {
                        return Result.none();
                    } else {
                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored));
                    }
                }
            };
        }

        @Override
        public ThreadGroup getThreadGroup() {
            return mHandler.getLooper().getThread().getThreadGroup();
        }

        @Override
        public Executor getExecutor() {
            return mExec;
        }

        @Override
        public boolean isMainDispatchThread() {
            return Looper.getMainLooper().getThread() == Thread.currentThread();
        }
    }

    static class JavaSwing implements MainHandler {

        final Executor mExec;

        {
            // invokeLater queues the task on the event dispatch thread and never reports a
            // rejection, so submit always returns none.
            mExec = new Executor() {
                @Override
                public Result<None, AsyncErr> submit(Runnable task) {
                    SwingUtilities.invokeLater(protectThreadLocals(task));
                    return Result.none();
                }
            };
        }

        @Override
        public boolean isMainDispatchThread() {
            return javax.swing.SwingUtilities.isEventDispatchThread();
        }

        @Override
        public Executor getExecutor() {
            return mExec;
        }

        @Override
        public ThreadGroup getThreadGroup() {
            // Returns the group of whichever thread asks. When called from Exec's static block,
            // that is the thread initialising Exec, not the event dispatch thread.
            return Thread.currentThread().getThreadGroup();
        }
    }

    private static class JavaFX implements MainHandler {
        final Executor mExec;

        {
            mExec = new Executor() {
                @Override
                public Result<None, AsyncErr> submit(Runnable task) {
                    Platform.runLater(protectThreadLocals(task));
                    return Result.none();
                }
            };
        }

        @Override
        public boolean isMainDispatchThread() {
            return Platform.isFxApplicationThread();
        }

        @Override
        public Executor getExecutor() {
            return mExec;
        }

        @Override
        public ThreadGroup getThreadGroup() {
            // As with Swing, this is the group of the calling thread, not of the FX application
            // thread.
            return Thread.currentThread().getThreadGroup();
        }
    }
}
