/*
 * Wraps an OutputStream and records the wall-clock time, in milliseconds, of the latest write
 * call, while writes, flush and close go straight to the wrapped stream.
 */
package de.brilaro.android.core.network;

import java.io.IOException;
import java.io.OutputStream;

public class MeasuredOutputStreamDelegator extends OutputStream {
    /**
     * Stays 0 until the first write completes, which lets readers of getLastWrittenTime tell
     * "never written" apart from a real time.
     */
    private long mLastWritten;
    private OutputStream mDelegate;

    public MeasuredOutputStreamDelegator(OutputStream delegate) {
        super();
        mDelegate = delegate;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        mDelegate.write(buffer);
        // The time is set only after the delegate returns, so a write that throws keeps the old
        // value; flush and close never change it.
        mLastWritten = System.currentTimeMillis();
    }

    @Override
    public void write(int oneByte) throws IOException {
        mDelegate.write(oneByte);
        mLastWritten = System.currentTimeMillis();
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        mDelegate.write(buffer, offset, count);
        mLastWritten = System.currentTimeMillis();
    }

    @Override
    public void close() throws IOException {
        mDelegate.close();
    }

    @Override
    public void flush() throws IOException {
        mDelegate.flush();
    }

    public long getLastWrittenTime() {
        return mLastWritten;
    }

    public OutputStream getDelegated() {
        return mDelegate;
    }
}
