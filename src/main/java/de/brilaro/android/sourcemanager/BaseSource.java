/*
 * Keeps one source's link to its DataSource, which is looked up by id in the shared provider from
 * SourceManager; checkDataSource creates and registers it through createDataSource when the id is
 * missing. login, logout and isOnline are final wrappers that run the overridable loginInternal,
 * logoutInternal and isOnlineInternal hooks on background executors and report through a settable
 * task. Each wrapper's outcome goes to setInternalOnlineStatus, which keeps the last known online
 * status and notifies the source manager when that status is first set or changes. getDataSource
 * throws until the DataSource is registered, so checkDataSource or a manual add has to happen
 * first.
 */
package de.brilaro.android.sourcemanager;

import android.view.View;

import de.brilaro.android.core.ui.UIProperties;

import std.Err;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public abstract class BaseSource<DS extends DataSource> implements ISourceManager.ISource {
    private final String mDataSourceId;
    private final int mName;
    private final int mIcon;
    private DTMimeType.MimeType.Filter mFilterMimeType = null;
    /**
     * Stays none until an online check, login or logout first records a status; isOnlineLastKnown
     * returns it as is.
     */
    private Optional<Boolean> mIsOnline = Optional.none();
    /**
     * Runs the login and online-check requests; protected and non-final, so a subclass can assign
     * a different executor.
     */
    protected Executor mRequestExecutor = Exec.inBackground();

    public BaseSource(String dataSourceId, int name, int ico) {
        mDataSourceId = dataSourceId;
        mName = name;
        mIcon = ico;
    }

    /**
     * Does nothing when the provider already knows the id; otherwise createDataSource returning
     * null ends in DataSourceMissingException instead of registering anything.
     */
    void checkDataSource() throws DataSourceMissingException {
        if (!SourceManager.getDSP().getDataSource(mDataSourceId).isPresent()) {
            DS ds = createDataSource();
            if (ds == null) {
                throw new DataSourceMissingException(mDataSourceId);
            }
            SourceManager.getDSP().add(ds);
        }
    }

    @Override
    public int getResIdName() {
        return mName;
    }

    @Override
    public int getResIdIcon() {
        return mIcon;
    }

    /**
     * Returns the DataSource for this source
     *
     * @return the DataSource
     */
    @Override
    public DS getDataSource() {
        // Only looks up the provider and never creates a DataSource, so an unregistered id ends in
        // IllegalStateException.
        Optional<DataSource> opt = SourceManager.getDSP().getDataSource(mDataSourceId);
        if (!opt.isPresent()) {
            throw new IllegalStateException("Can't find source: " + mDataSourceId);
        }
        return (DS) opt.get();
    }

    /**
     * Creates an new DataSource for this Source
     *
     * @return the new DataSource or null
     */
    protected abstract DS createDataSource();

    /**
     * Returns the settings view to set up additional data or log in and out.
     *
     * @param contextProvider the current context
     *
     * @return the view or null
     */
    @Override
    public View getSettingsView(ContextProvider contextProvider, ISourceManager.SettingsOwner settingsContainer) {
        return null;
    }

    @Override
    public final Task<None> login(final ContextProvider contextProvider) {
        // The returned task is set exactly once on each path below: after the online check, after
        // loginInternal, or with the check's error.
        final Task.SettableTask sTask = Task.SettableTask.create();
        Task<Boolean> taskCheckIsOnline = isOnline(contextProvider);
        taskCheckIsOnline.whenDone(Exec.inMain(), rCheckOnline -> {
            if (rCheckOnline.isOk()) {
                // Already online, so loginInternal is skipped and the login counts as successful.
                if (rCheckOnline.get()) {
                    setInternalOnlineStatus(true);
                    sTask.set(Result.none());
                } else {
                    // loginInternal is started on mRequestExecutor; its outcome is handled on the
                    // main thread, and a failure marks the source offline and passes the error on.
                    Task.create(mRequestExecutor, () -> {
                        Task<None> taskLoginInternal = loginInternal(contextProvider);
                        taskLoginInternal.whenDone(Exec.inMain(), rLoginInternal -> {
                            if (rLoginInternal.isOk()) {
                                setInternalOnlineStatus(true);
                                sTask.set(Result.none());
                            } else {
                                setInternalOnlineStatus(false);
                                sTask.set(Result.err(rLoginInternal.getErr()));
                            }
                            return Result.none();
                        });
                        return Result.none();
                    });
                }
            } else {
                // A failed online check is passed on as is, without trying to log in and without
                // changing the stored status.
                sTask.set(Result.err(rCheckOnline.getErr()));
            }
            return Result.none();
        });
        return sTask;
    }

    /**
     * Stores the given status and notifies listeners if it changed.
     * @param status The online status
     */
    private synchronized void setInternalOnlineStatus(boolean status) {
        // Example: with no status stored, true is stored and notified; a second true does nothing;
        // a later false is stored and notified again.
        if (!mIsOnline.isPresent() || (mIsOnline.get().booleanValue() != status)) {
            // The notification carries the status argument, so it does not depend on when
            // mIsOnline is written below.
            UIProperties.postIfNeeded(() -> SM.get().notifyOnLoginStatusChanged(BaseSource.this.getId(), status));
            mIsOnline = Optional.some(status);
        }

    }

    /**
     * Override this for implementing a real login
     */
    @NotInMain
    protected Task<None> loginInternal(final ContextProvider contextProvider) {
        // By default a login succeeds at once without contacting anything.
        return Task.create(Result.none());
    }

    @Override
    public final Task<None> logout(final ContextProvider contextProvider) {
        // The result is set either by logoutInternal's own task or, when the launching task ends
        // with an error, by that error.
        final Task.SettableTask resultTask = Task.SettableTask.create();
        Task.create(Exec.inLimitedBackground(), () -> {
            logoutInternal(contextProvider).whenDone(Exec.inLimitedBackground(), rLogoutInternal -> {
                resultTask.set(rLogoutInternal);
                return Result.none();
            });
            return Result.none();
        }).whenDone(Exec.inLimitedBackground(), rLaunch -> {
            if (!rLaunch.isOk()) {
                resultTask.set(rLaunch);
            }
            return Result.none();
        });

        // Only a successful logout marks the source offline; a failed one leaves the last known
        // status unchanged.
        resultTask.whenDone(Exec.inMain(), (Function<Result, Result>) rObject -> {
            if (rObject.isOk()) {
                setInternalOnlineStatus(false);
            }
            return Result.none();
        });
        return resultTask;
    }

    /**
     * Override this to invalidate your credentials.
     */
    @NotInMain
    protected Task<None> logoutInternal(final ContextProvider contextProvider) {
        // Through logout this throw happens inside the launched task, so the caller gets it as the
        // task's error.
        throw new IllegalStateException("logout is not supperted by: " + getId());
    }

    /**
     * Checks in the background whether this source is online and updates the last known status.
     */
    @Override
    public final Task<Boolean> isOnline(final AuthCacheProvider authCacheProvider) {

        // The result of isOnlineInternal is passed on unchanged; only a successful result updates
        // the stored status, while an error leaves it as it was.
        final Task.SettableTask resultTask = Task.SettableTask.create();
        Task<None> taskIsOnlineInternal = Task.create(mRequestExecutor, () -> {
            isOnlineInternal(authCacheProvider).whenDone(Exec.inMain(), rIsOnlineInternal -> {
                if (rIsOnlineInternal.isOk()) {
                    setInternalOnlineStatus(rIsOnlineInternal.get());
                }
                resultTask.set(rIsOnlineInternal);
                return Result.none();
            });
            return Result.none();
        });
        // An error in launching the check is only logged here.
        taskIsOnlineInternal.logErr();
        return resultTask;
    }

    /**
     * Override this for implementing a real online check. By default the children of the root
     * directory are queried.
     *
     * @return optimistically return true, if unsure.
     */
    public Task<Boolean> isOnlineInternal(final AuthCacheProvider authCacheProvider) {
        // Runs synchronously on the calling thread, which is mRequestExecutor when reached through
        // isOnline. Any failure of the query counts as offline. Because the status is stored here
        // and again by isOnline with the same value, the second store sends no extra notification.
        Result r;

        r = getDataSource().execute(DataSource.IsolationLevel.None, transaction -> {
            // Queries the children of the root id, which is built the same way as in
            // getRootDirectory.
            DSQuery.Query q = Queries.getMaster(QueryByFilterIdChildren.class).create(
                    DSQuery.ProjectionBuilder.select(DTId.class), Id.createEmpty(getDataSource().getId()));

            // The rows are ignored; only whether the query succeeds decides the result.
            return std.datasource.DS.query(getDataSource(), q, iter -> Result.none());
        });

        if (!r.isOk()) {
            setInternalOnlineStatus(false);
            return Task.create(Result.ok(false));
        } else {
            setInternalOnlineStatus(true);
            return Task.create(Result.ok(true));
        }
    }

    @Override
    public Optional<Boolean> isOnlineLastKnown() {
        return mIsOnline;
    }

    @Override
    public Id getRootDirectory() {
        return Id.createEmpty(getDataSource().getId());
    }

    @Override
    public void setFilterMimeType(DTMimeType.MimeType.Filter filter) {
        mFilterMimeType = filter;
    }

    @Override
    public Optional<DTMimeType.MimeType.Filter> getFilterMimeType() {
        // Wraps the field as is, so with no filter set it wraps null.
        return Optional.some(mFilterMimeType);
    }

    @Override
    public Task<None> reactivateExpiredAccount(ContextProvider contextProvider, Err err) {
        // No default way to reactivate an account exists; subclasses have to override this.
        throw new IllegalStateException("reactivating expired accpimt is not supperted by: " + getId());
    }

    @Override
    public boolean isIconForbiddenToBeColored() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * Thrown only by checkDataSource, when createDataSource returns null for an id the provider
     * does not know.
     */
    static class DataSourceMissingException extends Exception {
        DataSourceMissingException(String id) {
            super("DSP does not know the source id \"" + id + "\". You have to add it manually: SourceManager.getDSP().add(YourDataSource)");
        }
    }

}
