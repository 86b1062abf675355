package com.brilaro.wiz.profiler;

import org.slf4j.LoggerFactory;

/**
 * A stopwatch that logs the time passed since its start.
 */
public final class Chrono {
    private final long start;

    private Chrono() {
        start = System.currentTimeMillis();
    }

    public static Chrono start() {
        return new Chrono();
    }

    public void print(Class<?> owner, String message) {
        LoggerFactory.getLogger(owner).info("{} after {} ms", message, System.currentTimeMillis() - start);
    }
}
