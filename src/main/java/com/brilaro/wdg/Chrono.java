package com.brilaro.wdg;

import com.brilaro.wdg.internal.Native;

/**
 * Static clock helpers only; the private constructor prevents instances.
 */
public class Chrono {
    static {
        // Runs Native.ensure once at class load, before any native clock method of this class can
        // be called.
        Native.ensure();
    }

    private Chrono() {

    }

    /**
     * Returns a normal system clock as wall clock, with millisecond precision.
     * The returned values can be compared with each other.
     */
    public static long now() {
        // A wall clock can jump when the system time changes, so use getMonotonicClock for
        // intervals.
        return System.currentTimeMillis();
    }

    /**
     * Returns a clock with millisecond precision, which is a custom clock if the runtime
     * context needs one and the monotonic clock otherwise. This is useful for simple animations.
     * The returned values can be compared with each other.
     *
     * @deprecated use getMonotonicClock() instead
     */
    @Deprecated
    public static long getElapsedRealtime() {
        // The runtime context decides whether its own clock replaces the monotonic one.
        if (RuntimeContext.getInstance().needsCustomClock()) {
            return RuntimeContext.getInstance().getElapsedRealtime();
        }
        return getMonotonicClock();
    }

    /**
     * Returns a monotonic system clock, with millisecond precision. This is useful
     * e. g. for simple animations.
     * The returned values can be compared with each other.
     */
    public static long getMonotonicClock() {
        return nativeClockMonotonicMS();
    }

    private static native long nativeClockMonotonicMS();

    private static native long nativeClockMonotonicNS();


}
