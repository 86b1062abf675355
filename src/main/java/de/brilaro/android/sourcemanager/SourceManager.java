package de.brilaro.android.sourcemanager;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.views.ViewSplitter;

import java.util.ArrayList;
import java.util.List;

import std.Err;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;

/**
 * Static access to the single ISourceManager. init must be called exactly once before get, getDSP
 * or any helper; otherwise get throws IllegalStateException.
 */
public class SourceManager {

    private static ISourceManager sSourceManager;

    private SourceManager() {

    }

    /**
     * Initializes the SourceManager. This may only be called once to not create inconsistency.
     *
     * @return the instance for using this manager
     */
    public static ISourceManager init() {
        // A second init throws instead of replacing the instance, so references already returned
        // stay the only instance.
        if (sSourceManager != null) {
            throw new IllegalStateException(
                    "Source Manager has to be initialized only once!");
        }

        sSourceManager = new ImplSourceManager();
        return sSourceManager;
    }

    /**
     * Returns the instance of this manager
     *
     * @return the instance
     */
    public static ISourceManager get() {
        if (sSourceManager == null) {
            throw new IllegalStateException(
                    "Source Manager has not been initialized yet!");
        }
        return sSourceManager;
    }

    /**
     * Returns the used DataSourcePool.
     *
     * @return the DS-Pool
     */
    public static DataSourcePool getDSP() {
        return get().getDataSourcePool();
    }

    /**
     * Executes a query on the DataSourcePool for receiving the data for the specific ID.
     *
     * @param id for which the DTO shall be found
     * @return the found DTO, or an DSErr
     */
    @NotInMain
    public static Result<DTO, DSErr> getDTO(Id id) {
        // Ids without a structural parent are reported as ResourceNotFound without querying the
        // pool.
        if (!id.getStructuralParent().isPresent()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not found: " + id.toString()));
        }
        return DS.get(getDSP(), id);
    }

    /**
     * Set whether it shall use the DataSourcePool or not.
     * Without the cache the DTO is fetched directly from its data source.
     *
     * @param id       for which the DTO shall be found
     * @param useCache true, if the DataSourcePool shall be used
     * @return the found DTO, or an DSErr
     */
    @NotInMain
    public static Result<DTO, DSErr> getDTO(Id id, boolean useCache) {
        if (useCache) {
            return getDTO(id);
        }

        // Bypasses the pool: the owning data source is resolved from the id and queried directly.
        // An unknown data source id gives ResourceNotFound.
        Optional<DataSource> opt = getDSP().getDataSource(id);
        if (opt.isPresent()) {
            return DS.get(opt.get(),id);
        } else {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "the data source is unkown: '" + id.getDataSourceId() + "'"));
        }
    }

    /**
     * Ensures that the DTO is available or forwards it to the user for resolving the problem.
     *
     * @param cp       an outer instance for connecting a context for asking the user.
     * @param id       the ID which shall be ensured for
     * @param settings the settings for the error-handler. The error-handler will be determined
     *                 automatically.
     * @return the available DTO or the error.
     */
    public static Task<DTO> ensureDTO(final ContextProvider cp, Id id, ErrHandlerSettings settings) {
        // The returned task is completed from outside the worker. It is completed right away on
        // success, or later by the error handler's onSuccessful or onFailed. If the handler calls
        // neither, the task never completes.
        final Task.SettableTask result = Task.SettableTask.create();
        // Runs in the background because getDTO must not run on the main thread.
        Task.create(Exec.inBackground(), () -> {
            Result<DTO, DSErr> stmt = getDTO(id, settings.isUseDTOCache());
            if (stmt.isOk()) { // everything is ok, no fail handling needed
                result.set(Result.ok(stmt.get()));
            } else {
                get().getErrHandler(cp, id, stmt.getErr().asException(), settings)

                        // error-handler has to be used
                        .whenDone(Exec.inLimitedBackground(), answer -> {
                            // Only onSuccessful and onFailed complete the task. Similar fails and
                            // extra search buttons are reported as empty lists.
                            answer.assertOk().get().handleError(new IErrorHandler.OnHandleErrorListener() {
                                @Override
                                public void onStart(Id failedId) {
                                    // not needed for this usage now
                                }

                                @Override
                                public void onFailed(Id failedId, Err error) {
                                    result.set(AsyncErr.failed(error));
                                }

                                @Override
                                public List<Id> getSimilarFails(Id failedId, Err error) {
                                    return new ArrayList<>(); // this is not needed for this usage
                                }

                                @Override
                                public List<ErrHandlerBuilder.ButtonData> getAdditionalSearchDialogButtons(Id failedId, Err error) {
                                    return new ArrayList<>(); // this is not available for this usage
                                }

                                @Override
                                public void onSuccessful(Id successId, DTO successfulDto) {
                                    result.set(Result.ok(successfulDto));
                                }
                            });

                            return Result.none();
                        });
            }

            return Result.none();
        });

        return result;
    }

    /**
     * Provides the method `ensureDTO` with default ErrHandlerSettings.
     *
     * @param cp an outer instance for connecting a context for asking the user.
     * @param id the ID which shall be ensured for
     * @return the available DTO or the error.
     */
    public static Task<DTO> ensureDTO(final ContextProvider cp, Id id) {
        return ensureDTO(cp, id, new ErrHandlerSettings());
    }

    /**
     * Returns a readable path name of the given ID
     * which begins with the source, following the DTO name and each DTO of the structure above.
     * This involves multiple DataSource-queries!
     *
     * @param ctx the context for receiving the source name
     * @param id  for which the path shall be evaluated
     * @return a path from the source to the ID with DTO names
     */
    @NotInMain
    public static String guessMostReadableSourceAndPath(Context ctx, Id id) {
        // Example: a source named "Cloud" and a DTO path "A/B/c" give "Cloud/A/B/c". Without a
        // matching source, only the path is returned.
        String result = "";
        Optional<ISourceManager.ISource> opt = get().guessSourceByDataSourceId(id.getDataSourceId());
        if (opt.isPresent()) {
            result += ctx.getString(opt.get().getResIdName()) + "/";
        }
        result += getMostReadablePath(id);

        return result;
    }

    @NotInMain
    public static String getMostReadablePath(Id id) {
        // Starts the upward walk with no tail.
        return getMostReadablePath(null, id);
    }

    /**
     * Collects every source's settings view into one dialog. While loading, the whole content is
     * replaced by a progress bar until disableLoading restores the list.
     */
    public static Dialog showSettingsDialog(final ContextProvider cp, View anchor) {
        final Context ctx = cp.getContext();
        final LayoutFrame lMain = new LayoutFrame(ctx);
        final LinearLayout llSettings = new LinearLayout(ctx);
        llSettings.setOrientation(LinearLayout.VERTICAL);
        lMain.switchView(llSettings);

        List<ISourceManager.ISource> sources = SourceManager.get().getSources();
        if (sources.size() < 1) {
            return null;
        }

        // The dialog is created before the views so each settings owner can capture it for
        // closeSettings.
        final Dialog dlgSettings = Dlg.buildContent(ctx).setContent(lMain).setAnchor(anchor).create().show();
        for (ISourceManager.ISource s : sources) {
            View view = s.getSettingsView(cp, new ISourceManager.SettingsOwner() {
                @Override
                public void closeSettings() {
                    if (dlgSettings != null) {
                        dlgSettings.dismiss();
                    }
                }

                @Override
                public void enabledLoading(boolean overlapped) {
                    // Each call creates a new indeterminate progress bar; the overlapped flag is
                    // not used.
                    ProgressBar progress = new ProgressBar(ctx);
                    progress.setIndeterminate(true);
                    lMain.switchView(progress);
                }

                @Override
                public boolean isLoadingEnabled() {
                    // Loading counts as enabled whenever anything other than the settings list is
                    // shown.
                    return lMain.getContentView() != llSettings;
                }

                @Override
                public void disableLoading() {
                    lMain.switchView(llSettings);
                }
            });
            if (view != null) {
                llSettings.addView(view);
            }
        }

        int maxCount = llSettings.getChildCount();
        for (int i = 1; i < maxCount * 2 - 1; i += 2) {
            llSettings.addView(new ViewSplitter(ctx, 0xffdfdfdf), i);
        }

        // Sources may return null to contribute no view. If no source contributes one, this throws
        // after the dialog has already been shown.
        if (llSettings.getChildCount() < 1) {
            throw new IllegalStateException("There are no Settings!");
        }

        return dlgSettings;
    }

    @NotInMain
    private static String getMostReadablePath(String tail, Id id) {
        String result;
        Result<DTO, DSErr> stmt = SM.getDTO(id);

        if (!stmt.isOk()) {
            return tail;
        }

        // resolve name
        result = DS.getReadableName(stmt.get());
        // Null or empty names are skipped, so the path never gets an empty segment or a doubled
        // slash.
        if (result != null && result.length() > 0) {
            if (tail == null) {
                tail = result;
            } else {
                tail = result + "/" + tail;
            }
        }

        if (stmt.get().get(DTParentId.class).isOk()) {
            return getMostReadablePath(tail, stmt.get().get(DTParentId.class).get());
        } else {
            return tail;
        }
    }
}
