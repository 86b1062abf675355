/*
 * A Socket that hands out measuring wrappers for its streams and, after each successful connect,
 * starts a WatchDogThread that polls the latest read and write times and force-closes the socket
 * once traffic stops. Only I/O done through the streams from getInputStream and getOutputStream is
 * timed, because only those wrappers record times.
 */
package de.brilaro.android.core.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

public class WatchDogSocket extends Socket {

    private MeasuredOutputStreamDelegator mMeasuredOutputStreamDelegator;
    private MeasuredInputStreamDelegator mMeasuredInputStreamDelegator;
    private WatchDogThread mWatchDogThread;

    @Override
    public void connect(SocketAddress remoteAddr) throws IOException {
        connect(remoteAddr, 0);
    }

    @Override
    public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
        // On a reconnect the previous watchdog is told to stop, so that only the new thread
        // watches this socket.
        if (mWatchDogThread != null) {
            mWatchDogThread.setActive(false);
        }
        super.connect(remoteAddr, timeout);
        // The watchdog starts only after super.connect returns; a connect that throws leaves no
        // new thread running.
        mWatchDogThread = new WatchDogThread(this);
        mWatchDogThread.start();

    }

    @Override
    public synchronized void close() throws IOException {
        if (mWatchDogThread != null) {
            mWatchDogThread.setActive(false);
        }
        super.close();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        OutputStream out = super.getOutputStream();
        // A new wrapper is made only when the underlying stream differs from the one already
        // wrapped, so repeated calls return the same wrapper and keep its recorded time.
        if (mMeasuredOutputStreamDelegator == null || mMeasuredOutputStreamDelegator.getDelegated() != out) {
            mMeasuredOutputStreamDelegator = new MeasuredOutputStreamDelegator(out);
        }
        return mMeasuredOutputStreamDelegator;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        InputStream in = super.getInputStream();
        if (mMeasuredInputStreamDelegator == null || mMeasuredInputStreamDelegator.getDelegated() != in) {
            mMeasuredInputStreamDelegator = new MeasuredInputStreamDelegator(in);
        }
        return mMeasuredInputStreamDelegator;
    }

    public long getLastReadTime() {
        if (mMeasuredInputStreamDelegator != null) {
            return mMeasuredInputStreamDelegator.getLastReadTime();
        }
        // 0 means no input stream has been requested yet; the watchdog treats 0 as no activity and
        // never times out on it.
        return 0;
    }

    public long getLastWrittenTime() {
        if (mMeasuredOutputStreamDelegator != null) {
            return mMeasuredOutputStreamDelegator.getLastWrittenTime();
        }
        return 0;
    }
}
