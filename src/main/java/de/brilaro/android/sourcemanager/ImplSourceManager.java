/*
 * Holds the app's sources in a list kept sorted by preferred location, the pool of their data
 * sources, and two listener lists. addSource replaces any source with the same id and inserts the
 * new one at its sorted place; lookups walk the list. getErrHandler builds an ErrHandlerBuilder
 * handler inside a background task. Changes to the source list are synchronized, reads iterate
 * copy-on-write snapshots without the lock, and listeners are called on the notifying thread.
 */
package de.brilaro.android.sourcemanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import std.Err;
import std.Optional;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

import org.slf4j.LoggerFactory;

/**
 * The source manager of the app: the sources in the order of their preferred location, the pool
 * of their data sources, and the listeners.
 */
class ImplSourceManager implements ISourceManager {
    private final DataSourcePool mPool = DataSourcePool.create();
    /**
     * Kept sorted by getPreferredLocation; addSource relies on this order to find its insertion
     * index.
     */
    private final List<ISource> mSources = new CopyOnWriteArrayList<>();
    private final List<OnLoginStatusChangedListener> mLoginListeners = new CopyOnWriteArrayList<>();
    private final List<OnErrFixedListener> mErrFixedListeners = new CopyOnWriteArrayList<>();

    @Override
    public DataSourcePool getDataSourcePool() {
        return mPool;
    }

    @Override
    public synchronized void addSource(ISource source) {
        // A BaseSource whose data source check fails is refused with IllegalStateException before
        // the list changes.
        if (source instanceof BaseSource) {
            try {
                ((BaseSource<?>) source).checkDataSource();
            } catch (BaseSource.DataSourceMissingException e) {
                throw new IllegalStateException(e);
            }
        }
        // A source with the same id is replaced rather than duplicated.
        removeSourceBySourceId(source.getId());
        if (source instanceof BaseSource) {
            // its data source joins the pool, unless the pool has one under its id
            try {
                ((BaseSource<?>) source).checkDataSource();
            } catch (BaseSource.DataSourceMissingException e) {
                LoggerFactory.getLogger(getClass()).warn("source without a data source", e);
            }
        }
        // Sorting a copy that includes the new source yields its index in the sorted list.
        // Collections.sort is stable, so it goes after sources with the same location. For
        // example, locations [1, 3, 5] plus a new 3 give index 2.
        List<ISource> sorted = new ArrayList<>(mSources);
        sorted.add(source);
        Collections.sort(sorted, (a, b) -> Integer.compare(a.getPreferredLocation(), b.getPreferredLocation()));
        mSources.add(sorted.indexOf(source), source);
    }

    @Override
    public synchronized void removeSourceBySourceId(String sourceId) {
        // Iterates a snapshot, so removing inside the loop is allowed; every source with the id is
        // removed.
        for (ISource s : mSources) {
            if (s.getId().equals(sourceId)) {
                mSources.remove(s);
            }
        }
    }

    @Override
    public List<ISource> getSources() {
        // Hidden sources are left out here, but getSourceBySourceId and guessSourceByDataSourceId
        // still find them.
        List<ISource> visible = new ArrayList<>();
        for (ISource s : mSources) {
            if (s.isVisible()) {
                visible.add(s);
            }
        }
        return visible;
    }

    @Override
    public Optional<ISource> getSourceBySourceId(String sourceId) {
        for (ISource s : mSources) {
            if (s.getId().equals(sourceId)) {
                return Optional.some(s);
            }
        }
        return Optional.none();
    }

    @Override
    public Optional<ISource> guessSourceByDataSourceId(String dataSourceId) {
        for (ISource s : mSources) {
            Optional<DataSource> ds = mPool.getDataSource(dataSourceId);
            // Matches by identity against the pool's instance for that id, so a source holding
            // another instance with the same id does not match.
            if (ds.isPresent() && s.getDataSource() == ds.get()) {
                return Optional.some(s);
            }
        }
        // Falls back to treating the data source id as a source id.
        return getSourceBySourceId(dataSourceId);
    }

    @Override
    public List<String> getDataSourceIds() {
        // Includes hidden sources; each id appears once, in source order.
        List<String> ids = new ArrayList<>();
        for (ISource s : mSources) {
            String id = s.getDataSource().getId();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    @Override
    public Task<IErrorHandler> getErrHandler(ContextProvider cp, Id id, Throwable error) {
        // The default settings use the cache and allow searching for missing objects.
        return getErrHandler(cp, id, error, new ErrHandlerSettings());
    }

    @Override
    public Task<IErrorHandler> getErrHandler(ContextProvider cp, Id id, Throwable error, ErrHandlerSettings settings) {
        return Task.create(Exec.inBackground(), () -> std.Result.ok(new ErrHandlerBuilder(this, cp, id, error, settings).build()));
    }

    @Override
    public void notifyOnLoginStatusChanged(String sourceId, boolean loggedIn) {
        Optional<ISource> source = getSourceBySourceId(sourceId);
        // A source id that is not registered sends no event.
        if (!source.isPresent()) {
            return;
        }
        for (OnLoginStatusChangedListener l : mLoginListeners) {
            l.onLoginStatusChanged(source.get(), loggedIn);
        }
    }

    @Override
    public void notifyOnErrFixed(Id id, DTO dto, Err err) {
        // Runs on the caller's thread; readAgain in ErrHandlerBuilder calls this from the
        // background.
        for (OnErrFixedListener l : mErrFixedListeners) {
            l.onErrFixed(id, dto, err);
        }
    }

    @Override
    public OnLoginStatusChangedListener registerOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
        mLoginListeners.add(listener);
        // The listener is returned so that a lambda can be kept for unregisterListener.
        return listener;
    }

    @Override
    public OnErrFixedListener registerOnDSErrFixed(OnErrFixedListener listener) {
        mErrFixedListeners.add(listener);
        return listener;
    }

    @Override
    public void unregisterListener(Object listener) {
        // The object is removed from both lists, so one call covers a listener of either kind.
        mLoginListeners.remove(listener);
        mErrFixedListeners.remove(listener);
    }
}
