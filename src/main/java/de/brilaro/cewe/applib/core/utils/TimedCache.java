/*
 * Answers a value from the cache or, when the cached one is missing, too old or fetched under
 * other authentication, from the caller's fetch, keeping ok results. Only load and store touch the
 * shared map, both locking on the class; persistent keys are also written as serialized files and
 * read back into the map once per process. The fetch itself runs outside that lock.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.Interrupt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DSErr;

/**
 * Keeps fetched values for a while. A value is valid as long as it is younger than the token's
 * expiry and was fetched with the same authentication. Values of keys starting with
 * {@value #PERSISTENT} are kept across app starts (folder "timedcache" of the app's files; they
 * must be Serializable), others in memory.
 */
public final class TimedCache {
    public static final String PERSISTENT = "persistent:";

    /**
     * Every cached entry by its full key, persistent ones included once loaded or stored; guarded
     * by the class lock of load and store.
     */
    private static final Map<String, Entry> sMemory = new HashMap<>();

    private TimedCache() {
    }

    /**
     * What a cached value is known by.
     */
    public static class Token {
        public String key;
        public String authentication;
        public long   expiresInMillis;

        public Token(String key, String authentication, long expiresInMillis) {
            this.key = key;
            this.authentication = authentication;
            this.expiresInMillis = expiresInMillis;
        }
    }

    /**
     * What is cached for a key; for persistent keys it is serialized whole, so its value must be
     * Serializable too.
     */
    private static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;

        final String authentication;
        final long   fetchedAt;
        final Object value;

        Entry(String authentication, long fetchedAt, Object value) {
            this.authentication = authentication;
            this.fetchedAt = fetchedAt;
            this.value = value;
        }
    }

    /**
     * The valid cached value of the token, or else the result of fetch (kept if it is ok).
     *
     * @throws ExecutionException if fetch throws
     */
    @SuppressWarnings("unchecked")
    public static <T> Result<T, DSErr> loadOrFetchResult(UIController ctrl, Token token, Callable<Result<T, DSErr>> fetch)
            throws InterruptedException, ExecutionException {
        Context context = ctrl.getContext();
        Entry entry = load(context, token.key);
        long now = System.currentTimeMillis();
        // Valid only with equal authentication (two nulls count as equal) and an age from zero up
        // to below the expiry: with expiry 60000 and fetchedAt 1000, now 60999 hits and 61000
        // fetches again; a clock set back before fetchedAt also fetches again.
        if (entry != null && java.util.Objects.equals(entry.authentication, token.authentication)
                && now >= entry.fetchedAt && now - entry.fetchedAt < token.expiresInMillis) {
            return Result.ok((T) entry.value);
        }
        Result<T, DSErr> res;
        try {
            res = fetch.call();
        } catch (Exception e) {
            // Interrupt.rethrow sees the exception first; whatever it lets through is wrapped.
            Interrupt.rethrow(e);
            throw new ExecutionException(e);
        }
        // Error results are returned but never cached, so the next call fetches again.
        if (res.isOk()) {
            store(context, token.key, new Entry(token.authentication, now, res.get()));
        }
        return res;
    }

    private static File getFile(Context context, String key) {
        try {
            // Only for persistent keys: the prefix is cut off and the rest URL-encoded so any key
            // gives one flat file name, e.g. persistent:a/b becomes a%2Fb.
            return new File(new File(context.getFilesDir(), "timedcache"), URLEncoder.encode(key.substring(PERSISTENT.length()), "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized Entry load(Context context, String key) {
        Entry entry = sMemory.get(key);
        // A memory hit or a non-persistent key ends here; the disk is read only for a persistent
        // key not yet in memory.
        if (entry != null || !key.startsWith(PERSISTENT)) {
            return entry;
        }
        File file = getFile(context, key);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream fileIn = new FileInputStream(file);
             ObjectInputStream in = new ObjectInputStream(fileIn)) {
            entry = (Entry) in.readObject();
            sMemory.put(key, entry);
            return entry;
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            LoggerFactory.getLogger(TimedCache.class).warn("cannot read the cached " + key, e);
            return null;
        }
    }

    private static synchronized void store(Context context, String key, Entry entry) {
        sMemory.put(key, entry);
        if (!key.startsWith(PERSISTENT)) {
            return;
        }
        File file = getFile(context, key);
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(entry);
        } catch (IOException e) {
            LoggerFactory.getLogger(TimedCache.class).warn("cannot keep the cached " + key, e);
            // Removes a partly written file so a later start does not find it; the entry still
            // stays in memory.
            file.delete();
        }
    }
}
