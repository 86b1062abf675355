/*
 * Records, per project id, the moment it was last marked as checked, and answers whether that mark
 * is still younger than a fixed expiry period. getInstance creates the one implementation on its
 * first call and returns it afterwards. setOk stamps the current time, setNotOk and clear drop
 * marks, and isStillOk compares a mark's age with the period. Every map access is synchronized on
 * the map itself.
 */
package de.brilaro.cewe.applib.core.project;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps track about projects which have been checked in the very recent past.
 */
public abstract class ProjectCheckLog {
    private static ProjectCheckLog mSingleton;

    public static ProjectCheckLog getInstance() {
        if (mSingleton != null) {
            return mSingleton;
        }

        mSingleton = new ProjectCheckLogImpl();
        return mSingleton;
    }

    public abstract void clear();

    public abstract boolean isStillOk(String id);

    public abstract void setOk(String id);

    public abstract void setNotOk(String id);

    private static class ProjectCheckLogImpl extends ProjectCheckLog {
        /**
         * 1000 * 60 * 30 = 1,800,000 ms, i.e. thirty minutes.
         */
        private long mExpirationPeriod = 1000 * 60 * 30;
        private final Map<String, Long> mTimestamps = new TreeMap<>();

        @Override
        public void clear() {
            synchronized (mTimestamps) {
                mTimestamps.clear();
            }
        }

        @Override
        public boolean isStillOk(String id) {
            Long timestamp;
            synchronized (mTimestamps) {
                // Only the lookup is done under the lock; the age comparison below works on the
                // copied timestamp.
                timestamp = mTimestamps.get(id);
            }
            if (timestamp == null) {
                return false;
            }
            // Strictly less-than: a mark set at time T is still ok at T + 29 minutes but expired
            // at exactly T + 30 minutes.
            return (System.currentTimeMillis() - timestamp) < mExpirationPeriod;
        }

        @Override
        public void setOk(String id) {
            synchronized (mTimestamps) {
                mTimestamps.put(id, System.currentTimeMillis());
            }
        }

        @Override
        public void setNotOk(String id) {
            synchronized (mTimestamps) {
                mTimestamps.remove(id);
            }
        }
    }

}
