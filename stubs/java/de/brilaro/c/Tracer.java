// Stand-in for the native signal tracer (a JNI library that is not available here): installs no handlers.
package de.brilaro.c;

import java.io.File;

public final class Tracer {
    private Tracer() {
    }

    /**
     * The native tracer would write the stack of a crash on one of the given signals to the file;
     * on the JVM there are no native signal handlers, so nothing is written.
     */
    public static void setup(File file, int... signals) {
    }
}
