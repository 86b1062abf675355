package de.brilaro.cewe.applib.core;

import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;

/**
 * The app's shared background executors.
 */
public final class Globals {

    /**
     * For work that a screen waits for (previews, building projects): two threads.
     */
    public static final ListeningExecutorService UIExecutor = MoreExecutors.listeningDecorator(
            new ForkedExecutorService(2, new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), "ui-executor")));

    /**
     * For small jobs that nobody waits for (clean-ups, registrations): two threads.
     */
    public static final ListeningExecutorService MiscExecutor = MoreExecutors.listeningDecorator(
            new ForkedExecutorService(2, new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), "misc-executor")));

    private Globals() {
    }
}
