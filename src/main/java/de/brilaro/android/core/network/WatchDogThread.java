/*
 * Background loop that checks, every 20 seconds, the later of a WatchDogSocket's last read and
 * write times. Once that moment is more than 20 seconds in the past, it shuts down both
 * directions, closes the socket, and wakes any thread waiting on the socket's monitor. Clearing
 * the active flag through setActive ends the loop at its next check.
 */
package de.brilaro.android.core.network;

import de.brilaro.core.log.Log;

public class WatchDogThread extends Thread {

    private boolean mActive = true;
    private long mTimeout = 20000;
    private WatchDogSocket mSocket;

    public WatchDogThread(WatchDogSocket socket) {
        super("Socket: WatchDogThread");
        mSocket = socket;
    }

    @Override
    public void run() {
        while (mActive) {
            try {
                long lastrequest = mSocket.getLastWrittenTime();
                long lastresponse = mSocket.getLastReadTime();
                // Whichever direction saw traffic most recently counts; for example, a write at
                // 1000 and a read at 5000 give 5000, so the timeout fires once the clock passes
                // 25000.
                long last = lastrequest > lastresponse ? lastrequest : lastresponse;

                final long currentTimeMillis = System.currentTimeMillis();

                // A last time of 0 means neither wrapper has recorded anything, so a socket with
                // no timed traffic since connect is never closed by this check.
                if (last != 0 && currentTimeMillis > last + mTimeout) {
                    mActive = false;
                    Log.w(getClass(), "WatchDog Timeout reached for ", mSocket, " will try to force close");
                    try {
                        mSocket.shutdownInput();
                        mSocket.shutdownOutput();
                        mSocket.close();
                    } catch (Exception e) {
                        // best effort force close
                    }

                    // notify requires holding the socket's monitor, hence the synchronized block.
                    synchronized (mSocket) {
                        mSocket.notify();
                    }
                    return;
                }

                Thread.sleep(mTimeout);

            } catch (Exception e) {
                // Any exception, including an interrupt during the sleep, ends the loop after
                // logging.
                mActive = false;
                Log.e(getClass(), e, "got WatchDogException, will die");
            }
        }
    }

    public void setActive(boolean active) {
        mActive = active;
    }
}
