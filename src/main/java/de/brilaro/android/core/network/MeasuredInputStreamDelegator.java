/*
 * Wraps an InputStream and records the wall-clock time, in milliseconds, of the latest read call,
 * while every read and close is passed straight to the wrapped stream.
 */
package de.brilaro.android.core.network;

import java.io.IOException;
import java.io.InputStream;

public class MeasuredInputStreamDelegator extends InputStream {
    private long mLastRead;
    private InputStream mDelegate;

    public MeasuredInputStreamDelegator(InputStream delegate) {
        mDelegate = delegate;
    }

    @Override
    public int read() throws IOException {
        final int ret = mDelegate.read();
        // The time is set after the delegate returns, so a read that reports end of stream with -1
        // still updates it; a read that throws leaves the previous value.
        mLastRead = System.currentTimeMillis();
        return ret;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        final int ret = mDelegate.read(buffer);
        mLastRead = System.currentTimeMillis();
        return ret;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        final int ret = mDelegate.read(buffer, offset, count);
        mLastRead = System.currentTimeMillis();
        return ret;
    }

    @Override
    public void close() throws IOException {
        mDelegate.close();
    }

    public long getLastReadTime() {
        return mLastRead;
    }

    public InputStream getDelegated() {
        return mDelegate;
    }
}
