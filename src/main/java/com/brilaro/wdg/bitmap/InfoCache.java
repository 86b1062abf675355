/*
 * Keeps a small fixed-capacity key/value cache in a preallocated array whose first mSize slots are
 * live, ordered most-used first and, among equal counts, newest first. get and add both lock on
 * the array and re-sort after every change. get first lets removeZombies drop entries older than
 * the lifetime once mZombieScanInterval has passed since mLastZombieRun. When full, add overwrites
 * the last slot, which by that order is the least-used, oldest entry.
 */
package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.Scalar;

import java.util.Arrays;

class InfoCache<Key, Value> {
    private final long mZombieScanInterval = Scalar.UnitTime.time(30.0, Scalar.UnitTime.SECONDS).longValue();
    private final CacheEntry<Key, Value>[] mCache;
    private int mSize;
    private final long mLifetime;
    private long mLastZombieRun;

    InfoCache(int size, Scalar<Scalar.UnitTime> maxLifetime) {
        // Every slot is filled up front and then reused, so add and removeZombies reset fields
        // instead of allocating.
        mCache = new CacheEntry[size];
        for (int i = 0; i < mCache.length; i++) {
            mCache[i] = new CacheEntry<>();
        }
        mSize = 0;

        mLifetime = maxLifetime.getAs(Scalar.UnitTime.MILLISECONDS).longValue();
        mLastZombieRun = System.currentTimeMillis();
    }

    Value get(Key key) {
        synchronized (mCache) {
            removeZombies();

            for (int i = 0; i < mSize; i++) {
                if (mCache[i].key != null && mCache[i].key.equals(key)) {
                    CacheEntry<Key, Value> ce = mCache[i];
                    // The use count grows only here and age is not touched, so the lifetime counts
                    // from the add, not from the last hit.
                    ce.used++;
                    sort();
                    return ce.value;
                }
            }
            return null;
        }
    }

    void add(Key key, Value bi) {
        synchronized (mCache) {
            CacheEntry<Key, Value> ce;
            // add does not look for an existing key, so adding a key already present stores a
            // second entry.
            if (mSize == mCache.length) {
                // replace last
                ce = mCache[mSize - 1];
            } else {
                ce = mCache[mSize];
                mSize++;
            }

            ce.key = key;
            ce.value = bi;
            ce.used = 1;
            ce.age = System.currentTimeMillis();
            sort();
        }
    }

    private void sort() {
        // Arguments are swapped so higher counts and newer ages sort first; e.g. (used 3, age
        // 200), (3, 100), (1, 500) is the resulting order.
        Arrays.sort(mCache, (e1, e2) -> {
            // layer 1: use count
            int c1 = compare(e2.used, e1.used);

            int c2;
            if (c1 == 0) {
                // layer 2: timestamp
                c2 = compare(e2.age, e1.age);
            } else {
                c2 = c1;
            }

            return c2;
        });
    }

    private void removeZombies() {
        long now = System.currentTimeMillis();
        if (mLastZombieRun + mZombieScanInterval < now) {
            // clear all entries whose lifetime has expired
            int nsize = mSize;
            for (int i = 0; i < mSize; i++) {
                CacheEntry<Key, Value> entry = mCache[i];
                if (entry.age + mLifetime < now) {
                    entry.age = 0;
                    entry.used = 0;
                    entry.key = null;
                    entry.value = null;
                    nsize--;
                }
            }
            // Cleared entries get used 0, below every live entry's count of at least 1, so this
            // sort moves them past the live ones before mSize shrinks.
            sort();
            mSize = nsize;
        }
    }

    static int compare(int lhs, int rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    static int compare(long lhs, long rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }


    static class CacheEntry<Key, Value> {
        Key key;
        int used;
        long age;
        Value value;

        private CacheEntry() {
        }
    }
}
