package de.brilaro.cewe.applib.core.utils;

import java.util.Map;
import java.util.TreeMap;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DataSourceCache;

/**
 * Caches the state of some Ids for a given amount of time. Every object can be tracked with an error state, if the
 * corresponding operation failed.
 */
public class DSStateChecker {
    /**
     * Keyed by id.hashCode(), so different Ids with equal hashes share one entry.
     */
    protected final Map<Integer, Entry> entries = new TreeMap<>();
    /**
     * 120000 ms.
     */
    protected long expirationPeriod = 1000 * 60 * 2; // 2 minutes
    static DSStateChecker globalInstance = new DSStateChecker();

    /**
     * Gets the tracked error for the given object if any, or (when not present) retrieves it anew from the datasource
     *
     * @param pool the datasource pool to use for this operation
     * @param id   the id to use as a tracking identity
     * @return the throwable if any or null
     */
    public Throwable getOrUpdate(DataSourcePool pool, Id id) {
        int h = id.hashCode();
        long now = System.currentTimeMillis();

        synchronized (entries) {
            Entry entry = entries.get(h);
            if (entry != null) {
                //valid entry
                if (now - entry.lastAccessTime < expirationPeriod && entry.errorOnLastAccess != null) {

                    return entry.errorOnLastAccess;
                }
            }
        }
        // The fetch runs outside the lock, so concurrent callers may fetch the same id; the last
        // one to finish sets the entry.
        Result<DTO, DSErr> result = DataSourceCache.updateId(VFS.getCache(), pool, id);
        synchronized (entries) {
            Entry entry = entries.get(h);
            if (entry == null) {
                entry = new Entry(id, h);
                entries.put(entry.hashOfId, entry);
            }
            // The time stored is taken before the fetch started, not when it finished.
            entry.lastAccessTime = now;
            entry.errorOnLastAccess = result.hasErr() ? result.getErr().asException() : null;
            return entry.errorOnLastAccess;
        }
    }

    /**
     * Gets the currently tracked error always without any refetch
     */
    public Throwable getError(Id id) {
        int h = id.hashCode();
        long now = System.currentTimeMillis();

        synchronized (entries) {
            Entry entry = entries.get(h);
            if (entry != null) {
                //valid entry
                if (now - entry.lastAccessTime < expirationPeriod && entry.errorOnLastAccess != null) {

                    return entry.errorOnLastAccess;
                }
            }
            return null;
        }

    }

    /**
     * Tracks the given Throwable for the Id, or removes the tracked state if it is null
     */
    public void setError(Id id, Throwable t) {
        int h = id.hashCode();
        synchronized (entries) {
            if (t != null) {
                Entry entry = entries.get(h);
                if (entry == null) {
                    entry = new Entry(id, h);
                    entries.put(entry.hashOfId, entry);
                }
                entry.lastAccessTime = System.currentTimeMillis();
                entry.errorOnLastAccess = t;
            } else {
                entries.remove(h);
            }
        }
    }

    /**
     * Clears all currently tracked errors and resets the state.
     */
    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }

    /**
     * One instance for the whole process.
     */
    public static DSStateChecker get() {
        return globalInstance;
    }

    protected static class Entry implements Comparable<Entry> {
        final Id id;
        final int hashOfId;
        long lastAccessTime;
        Throwable errorOnLastAccess;

        Entry(Id id, int hashOfId) {
            this.id = id;
            this.hashOfId = hashOfId;
        }

        void trackError(Throwable t) {
            errorOnLastAccess = t;
            lastAccessTime = System.currentTimeMillis();
        }

        @Override
        public int compareTo(Entry entry) {
            return hashOfId - entry.hashOfId;
        }
    }
}
