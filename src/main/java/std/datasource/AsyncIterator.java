/*
 * Pages the results of a data source query into an in-memory list and reports each load to the
 * observers on their executor. provideIndex, nextPage and update raise the wanted count or ask for
 * a reload, and loadIfNeeded lets at most one load run at a time. Each load runs the query again,
 * moves past the entries already held, and reads one entry at a time until the wanted index is
 * reached or the query ends. When a load ends, the shared state is updated under the lock, an
 * event with the next token goes to every observer, and another load starts if a reload is pending
 * or more entries are wanted.
 */
package std.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import std.None;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Loads the entries of a query in the background, page by page as indexes are asked for, and
 * tells observers on their executor what changed. Each load runs the query anew and skips the
 * entries it has already.
 */
public class AsyncIterator<T> {

    public enum DataSetChangedType {
        /**
         * entries were added at the end
         */
        Appended,
        /**
         * loading failed
         */
        Failed,
        /**
         * the entries were loaded anew (update())
         */
        Invalidated,
        /**
         * a load found no further entries
         */
        NoChanges
    }

    public interface DataSetChangedEvent<T> {
        DataSetChangedType getType();

        /**
         * All entries loaded so far, or the error of a failed load.
         */
        Result<List<T>, DSErr> getEntries();

        /**
         * Counts the events of this iterator.
         */
        long getToken();
    }

    public interface DataSetObserver {
        /**
         * Observers always get events typed for DTO, whatever T is; load() casts each event to
         * that type.
         */
        void onDataSetChanged(DataSetChangedEvent<DTO> changedEvent);
    }

    public interface ProgressCallback {
        void onProgress(long loaded);
    }

    private static final long DEFAULT_PAGE_SIZE = 50;

    private final Executor mExecutor;
    private final DataSource mDataSource;
    private final DSQuery.Query<?> mQuery;
    private final List<DataSetObserver> mObservers = new CopyOnWriteArrayList<>();
    /**
     * The list is replaced rather than changed in place, so an unmodifiable view handed out in an
     * event does not change afterwards.
     */
    private List<T> mEntries = new ArrayList<>();
    private boolean mComplete;
    private boolean mLoading;
    private boolean mInvalidatePending;
    private boolean mDestroyed;
    /**
     * Starts at -1, so nothing is loaded until an index is asked for, since 0 entries are already
     * more than -1.
     */
    private long mWanted = -1;
    private long mToken;
    private volatile ProgressCallback mProgressCallback;

    protected AsyncIterator(Executor executor, DataSource dataSource, DSQuery.Query<?> query) {
        mExecutor = executor;
        mDataSource = dataSource;
        mQuery = query;
    }

    public static AsyncIterator<DTO> withEntries(Executor executor, DataSource dataSource, DSQuery.Query<?> query) {
        AsyncIterator<DTO> it = new AsyncIterator<>(executor, dataSource, query);
        it.provideIndex(0);
        return it;
    }

    /**
     * Like withEntries, but loads nothing before an index is asked for.
     */
    public static AsyncIterator<DTO> withCachedEntries(Executor executor, DataSource dataSource, DSQuery.Query<?> query) {
        return new AsyncIterator<>(executor, dataSource, query);
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        mObservers.add(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservers.remove(observer);
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        mProgressCallback = progressCallback;
    }

    private long pageSize() {
        // The query's page size, or 50 if the query's result holds an error.
        return mQuery.getPageSize().get(DEFAULT_PAGE_SIZE);
    }

    /**
     * Makes sure the entries up to the index (and a page beyond) get loaded.
     */
    public synchronized void provideIndex(long index) {
        // With page size 50, provideIndex(10) sets the wanted count to 60; a later provideIndex(5)
        // keeps 60, because the count never shrinks.
        mWanted = Math.max(mWanted, index + pageSize());
        loadIfNeeded(false);
    }

    public synchronized void nextPage() {
        // Asks for the first index not yet loaded, which pulls in one more page.
        provideIndex(mEntries.size());
    }

    /**
     * Loads the entries anew.
     */
    public synchronized void update() {
        mComplete = false;
        if (mLoading) {
            // loadIfNeeded returns at once while a load runs, so this flag makes load() start the
            // reload when the running load ends.
            mInvalidatePending = true;
        }
        loadIfNeeded(true);
    }

    public synchronized long getEstimatedSize() {
        return mEntries.size();
    }

    public synchronized void destroy() {
        mDestroyed = true;
        mObservers.clear();
    }

    private void loadIfNeeded(final boolean invalidate) {
        // A load that only appends is skipped when all entries are held or more than the wanted
        // count are loaded; a reload waits only for a running load to end.
        if (mDestroyed || mLoading || (!invalidate && (mComplete || mEntries.size() > mWanted))) {
            return;
        }
        mLoading = true;
        if (invalidate) {
            // Cleared here, so an update() made during this reload asks for one more reload.
            mInvalidatePending = false;
        }
        // When only update() has asked, mWanted is still -1, so the reload reads index 0 only,
        // which is one entry.
        final long target = Math.max(mWanted, 0);
        // An append moves past the entries held now; a reload starts from the first entry.
        final int skip = invalidate ? 0 : mEntries.size();
        // Loads run on the background executor; mExecutor only delivers events.
        Exec.inBackground().submit(() -> load(invalidate, skip, target));
    }

    @SuppressWarnings("unchecked")
    private void load(boolean invalidate, int skip, long target) {
        final List<T> loaded = new ArrayList<>();
        // An array, so that the lambda can report that the query ran out of entries.
        final boolean[] complete = new boolean[1];
        Result<None, DSErr> res = mDataSource.execute(DataSource.IsolationLevel.None, t -> t.getAbstraction(DSQuery.class).ifOk(q -> q.withEntries(mQuery, it -> {
            if (skip > 0) {
                Result<Long, DSErr> moved = it.move(skip);
                if (moved.hasErr()) {
                    return Result.castErr(moved);
                }
                // The query now has fewer results than are held, so nothing new is read and the
                // data set counts as complete.
                if (moved.get() < skip) {
                    complete[0] = true;
                    return Result.none();
                }
            }
            // Reads until index target is held: with skip 50 and target 110, it reads up to 61
            // entries, indexes 50 to 110.
            while (skip + loaded.size() <= target) {
                Result<Long, DSErr> moved = it.move(1);
                if (moved.hasErr()) {
                    return Result.castErr(moved);
                }
                if (moved.get() < 1) {
                    complete[0] = true;
                    break;
                }
                Result<DTO, DSErr> cur = it.getCurrent();
                if (cur.hasErr()) {
                    return Result.castErr(cur);
                }
                loaded.add((T) cur.get());
                ProgressCallback cb = mProgressCallback;
                if (cb != null) {
                    // Reports the total now held, including the skipped entries.
                    cb.onProgress(skip + loaded.size());
                }
            }
            return Result.none();
        })));
        final DataSetChangedType type;
        final Result<List<T>, DSErr> entries;
        final long token;
        synchronized (this) {
            // Cleared first, so that the follow-up load started below is not refused.
            mLoading = false;
            if (res.hasErr()) {
                type = DataSetChangedType.Failed;
                entries = Result.err(res.getErr());
            } else {
                if (invalidate) {
                    // A reload replaces the list, even when it found fewer entries than before.
                    mEntries = new ArrayList<>(loaded);
                    type = DataSetChangedType.Invalidated;
                } else if (loaded.isEmpty()) {
                    type = DataSetChangedType.NoChanges;
                } else {
                    List<T> l = new ArrayList<>(mEntries);
                    l.addAll(loaded);
                    mEntries = l;
                    type = DataSetChangedType.Appended;
                }
                // Only a successful load sets completeness; a failed load keeps the old state.
                mComplete = complete[0];
                entries = Result.ok(Collections.unmodifiableList(mEntries));
            }
            // Every event, failed ones included, takes the next token inside the lock, so tokens
            // follow the order in which loads end.
            token = ++mToken;
        }
        DataSetChangedEvent<T> event = new DataSetChangedEvent<T>() {
            @Override
            public DataSetChangedType getType() {
                return type;
            }

            @Override
            public Result<List<T>, DSErr> getEntries() {
                return entries;
            }

            @Override
            public long getToken() {
                return token;
            }
        };
        // Events are sent after the lock is released, one submission per observer.
        for (DataSetObserver o : mObservers) {
            mExecutor.submit(() -> o.onDataSetChanged((DataSetChangedEvent<DTO>) (DataSetChangedEvent<?>) event));
        }
        synchronized (this) {
            // A pending reload comes before paging; after a failed load no further page is tried
            // until an index or update() asks again.
            if (mInvalidatePending) {
                loadIfNeeded(true);
            } else if (res.isOk()) {
                loadIfNeeded(false);
            }
        }
    }
}
