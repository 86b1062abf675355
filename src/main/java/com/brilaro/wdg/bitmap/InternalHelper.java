/*
 * Supplies one static factory that ties a stream's reads to a TaskContext for cancellation and
 * progress; the class itself cannot be instantiated.
 */
package com.brilaro.wdg.bitmap;

import de.brilaro.jkvc.jdbc.CountingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import std.concurrent.TaskContext;

class InternalHelper {

    private InternalHelper() {
    }

    /**
     * Wraps a stream so each read first checks for cancellation, then reports progress as bytes
     * read so far divided by bytes read plus available(). A null ctx gives a plain counting stream.
     */
    static InputStream progressStream(TaskContext<Float> ctx, InputStream wrap) {
        return new CountingInputStream(wrap) {

            @Override
            public int read() throws IOException {
                // Cancellation is checked before reading, so a cancelled task consumes no further
                // bytes and the caller gets an InterruptedIOException, which is an IOException
                // subclass.
                if (ctx != null && ctx.isInterrupted()) {
                    throw new InterruptedIOException("task has been cancelled");
                }

                try {
                    return super.read();
                } finally {
                    if (ctx != null) {
                        // Example: 300 bytes counted and available() of 700 gives 0.3. Since
                        // available() is only an estimate the value can jump, and max(1, ...)
                        // keeps an empty, exhausted stream at 0 instead of dividing 0 by 0.
                        ctx.publishProgress((float) getByteCount() / Math.max(1, getByteCount() + available()));
                    }
                }
            }

            // The array overloads follow the same check, read, publish pattern as the single-byte
            // read.
            @Override
            public int read(byte[] buffer) throws IOException {
                if (ctx != null && ctx.isInterrupted()) {
                    throw new InterruptedIOException("task has been cancelled");
                }

                try {
                    return super.read(buffer);
                } finally {
                    if (ctx != null) {
                        ctx.publishProgress((float) getByteCount() / Math.max(1, getByteCount() + available()));
                    }
                }
            }

            @Override
            public int read(byte[] buffer, int offset, int size) throws IOException {
                if (ctx != null && ctx.isInterrupted()) {
                    throw new InterruptedIOException("task has been cancelled");
                }

                try {
                    return super.read(buffer, offset, size);
                } finally {
                    if (ctx != null) {
                        ctx.publishProgress((float) getByteCount() / Math.max(1, getByteCount() + available()));
                    }
                }
            }
        };
    }
}
