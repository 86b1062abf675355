package com.brilaro.wiz.profiler;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.LoggerFactory;

/**
 * Measures nested sections of work; each start is closed by a stop. {@link #NONE} measures nothing.
 */
public class Profiler {
    public static final Profiler NONE = new Profiler() {
        @Override
        public void start(Class<?> owner, String section) {
        }

        @Override
        public void stop() {
        }
    };

    private final ThreadLocal<Deque<Object[]>> sections = ThreadLocal.withInitial(ArrayDeque::new);

    public void start(Class<?> owner, String section) {
        sections.get().push(new Object[]{owner, section, System.nanoTime()});
    }

    /**
     * Logs the time spent since the matching start at debug level.
     */
    public void stop() {
        Object[] s = sections.get().poll();
        if (s == null) {
            return;
        }
        long micros = (System.nanoTime() - (Long) s[2]) / 1000;
        LoggerFactory.getLogger((Class<?>) s[0]).debug("{}: {} us", s[1], micros);
    }
}
