package de.brilaro.android.core.info;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers information about the device or the app (battery, build, ...). {@link #gather} starts
 * the gathering, which may end later (e.g. when a broadcast arrives); listeners hear when it is
 * done. A gathering runs once at a time; a gather call while one runs only adds the listener.
 */
public abstract class Info {

    /**
     * Hears when the gathering is done.
     */
    public interface StatusListener {
        void onDone();
    }

    /**
     * One piece of the gathered information (for reports): a name and whether it was found.
     */
    public static class Item {
        private final String mName;
        private final boolean mSuccess;

        public Item(String name, boolean success) {
            mName = name;
            mSuccess = success;
        }

        public String getName() {
            return mName;
        }

        public boolean isSuccess() {
            return mSuccess;
        }

        @Override
        public String toString() {
            return mName + (mSuccess ? " ok" : " failed");
        }
    }

    private final int mVersion;
    private final List<StatusListener> mWaiting = new ArrayList<>();
    private boolean mRunning;
    private boolean mDone;

    /**
     * @param version the version of the layout of the gathered data (changes when the data change)
     */
    protected Info(int version) {
        mVersion = version;
    }

    public int getVersion() {
        return mVersion;
    }

    /**
     * Starts gathering; the listener hears when it is done (may be null).
     */
    public void gather(StatusListener listener) {
        synchronized (this) {
            if (listener != null) {
                mWaiting.add(listener);
            }
            if (mRunning) {
                return;
            }
            mRunning = true;
            mDone = false;
        }
        gatherInformation(() -> {
            List<StatusListener> l;
            synchronized (Info.this) {
                mRunning = false;
                mDone = true;
                l = new ArrayList<>(mWaiting);
                mWaiting.clear();
            }
            for (StatusListener s : l) {
                s.onDone();
            }
        });
    }

    /**
     * @return true when a gathering has ended
     */
    public synchronized boolean isDone() {
        return mDone;
    }

    /**
     * Gathers the information and calls the listener's onDone exactly once when it is done.
     */
    protected abstract void gatherInformation(StatusListener listener);

    /**
     * @return the value a report shows for the item when it was gathered successfully
     */
    public abstract Object getSuccesValue(Item item);
}
