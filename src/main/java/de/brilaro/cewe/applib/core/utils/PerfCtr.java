package de.brilaro.cewe.applib.core.utils;

import org.slf4j.LoggerFactory;

/**
 * Measures how long a step takes and logs it.
 */
public final class PerfCtr {

    private PerfCtr() {
    }

    /**
     * @return the token to hand to {@link #stopMeasure}
     */
    public static long startMeasure() {
        return System.nanoTime();
    }

    /**
     * Logs the milliseconds since the token was taken.
     *
     * @return those milliseconds
     */
    public static long stopMeasure(String name, long token) {
        long ms = (System.nanoTime() - token) / 1_000_000;
        LoggerFactory.getLogger(PerfCtr.class).debug("{} took {} ms", name, ms);
        return ms;
    }
}
