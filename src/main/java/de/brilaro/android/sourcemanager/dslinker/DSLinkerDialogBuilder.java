/*
 * Runs a dialog flow that looks for matching resources for a list of Ids across data sources the
 * user picks. showDialogStart offers the data sources, preselecting those the Ids belong to. On
 * OK, createDialogSearch builds a pool of the picked sources off the main thread and drops those
 * whose login fails via ensureAccess. It then runs getMissingResources in the background while a
 * progress dialog tracks it. The resulting Id-to-candidates map completes the returned future and
 * is summarized by createDialogDone; cancel and extra buttons fail the future with
 * InterruptedException instead.
 */
package de.brilaro.android.sourcemanager.dslinker;

import android.content.Context;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogProgress;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ErrHandlerBuilder;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.R;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.BinaryFunction;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSBlobLocator;
import std.datasource.implementations.DataSourceCache;

public class DSLinkerDialogBuilder {
    /**
     * Only static helpers; the class cannot be instantiated.
     */
    private DSLinkerDialogBuilder() {

    }

    /**
     * For each data source in the pool, runs one transaction that maps every Id in dtosToCheck to
     * candidate DTOs found there. These lists are merged per Id into one map across all sources.
     * Progress is reported as sources done over total, so finishing the first of four sources
     * reports 0.25. Returns null if the callback reports an interrupt after a source finishes.
     * Otherwise it posts an increment of currentStep to the default handler before returning.
     */
    private static HashMap<Id, List<DTO>> getMissingResources(final ProgressCallback<Float> callback, DataSourcePool pool, final List<Id> dtosToCheck, final RefInt currentStep) {
        HashMap<Id, List<DTO>> allResolvedIds = new HashMap<>();

        // k is the progress denominator. With zero sources the loop never runs, so no progress is
        // reported and an empty map is returned.
        final int k = pool.getDataSources().size();
        int progress = 0;
        for (DataSource dataSource : pool.getDataSources()) {
            final DataSource ds = dataSource;
            // Calling get() on the execute result relies on it being ok; run below only ever
            // returns Result.ok.
            final HashMap<Id, List<DTO>> resolvedIds = ds.execute(DataSource.IsolationLevel.None, new DataSourceTransaction.Code<HashMap<Id, List<DTO>>>() {
                @Override
                public Result<HashMap<Id, List<DTO>>, DSErr> run(DataSourceTransaction transaction) {
                    List<DTO> dtos2Locate = new ArrayList<>(8);
                    HashMap<Id, List<DTO>> result = new HashMap<>();
                    for (int i = 0; i < dtosToCheck.size(); i++) {
                        List<DTO> dtos = new ArrayList<>();
                        final Id id = dtosToCheck.get(i);

                        // Prefers the cached DTO for the Id, which may carry a checksum and name
                        // for matching. Otherwise it builds a bare DTO holding only the Id.
                        Result<DTO, DSErr> idRes = DataSourceCache.getDTO(VFS.getCache(), id);
                        DTO dtoWrapper;
                        if (idRes.isOk()) {
                            dtoWrapper = idRes.get();
                        } else {
                            dtoWrapper = DTOBuilder.define(id.getDataSourceId()).put(DTId.class, new DTId(id)).create();
                        }

                        LoggerFactory.getLogger(DSLinkerDialogBuilder.class).debug("checking {}...", dtoWrapper);
                        Result<List<DTO>, DSErr> dtoListResult = null;
                        // Sources that expose DSBlobLocator are searched directly through locate
                        // with an argument of 3. Other sources queue the DTO for the generic
                        // search after the loop.
                        if (transaction.getAbstraction(DSBlobLocator.class).isOk()) {
                            dtoListResult = transaction.getAbstraction(DSBlobLocator.class).get().locate(
                                    dtoWrapper
                                    , 3);

                        } else {
                            // Queues the DTO unless an entry for the same Id already holds
                            // candidates.
                            if (result.get(dtosToCheck.get(i)) == null || result.get(dtosToCheck.get(i)).isEmpty()) {
                                dtos2Locate.add(dtoWrapper);
                            }
                        }
                        if (dtoListResult != null && dtoListResult.isOk()) {
                            dtos.addAll(dtoListResult.get());
                        }
                        // Every Id gets an entry, empty when nothing was located, which lets
                        // createDialogDone count unresolved Ids.
                        result.put(id, dtos);
                    }

                    if (dtos2Locate.size() > 0) {
                        // Scores each candidate with 9999 for equal MD5 hashes plus 10 for equal
                        // readable names. A hash match alone scores 9999, a name match alone 10,
                        // and both 10009; with neither, the score is 0.
                        DSStatic00PublicDeclarations.BlobSearchConfig config = new DSStatic00PublicDeclarations.BlobSearchConfig(new BinaryFunction<Integer, DTO, DTO>() {
                            @Override
                            public Integer apply(DTO searchFor, DTO candidate) {
                                int res = 0;
                                //same checksum is best
                                String md5a = searchFor.get(DTHashMD5.class, null);
                                String md5b = candidate.get(DTHashMD5.class, null);
                                if (md5a != null && md5b != null && md5a.equals(md5b)) {
                                    res = 9999;
                                }
                                //same name is halfwise good
                                String aName = DS.getReadableName(searchFor);
                                String bName = DS.getReadableName(candidate);
                                if (aName.equals(bName)) {
                                    res += 10;
                                }
                                return res;
                            }

                        });
                        // Asks for at most one result per searched DTO.
                        config.MAX_RESULTS = 1;
                        config.MAX_JOBS_IN_QUEUE = 10000;

                        // Searches from the source's empty root Id. If the search fails, the
                        // queued Ids keep their empty lists.
                        Result<Map<DTO, List<DTO>>, DSErr> locateBlobResults = DS.locateBlobGeneric(ds, Id.createEmpty(ds.getId()), dtos2Locate, config);
                        if (locateBlobResults.isOk()) {
                            for (Map.Entry<DTO, List<DTO>> dtoListEntry : locateBlobResults.get().entrySet()) {
                                // Maps each searched DTO back by its DTId and appends to the entry
                                // created in the loop above.
                                List<DTO> dtos = result.get(dtoListEntry.getKey().get(DTId.class).get());
                                if (dtos == null) {
                                    result.put(dtoListEntry.getKey().get(DTId.class).get(), new ArrayList<DTO>(dtoListEntry.getValue()));
                                } else {
                                    dtos.addAll(dtoListEntry.getValue());
                                }
                            }
                        }
                    }

                    return Result.ok(result);
                }
            }).get();
            // Appends into the list already stored, so the list from the first source that saw an
            // Id is extended in place.
            for (Id key : resolvedIds.keySet()) {
                if (allResolvedIds.containsKey(key)) {
                    allResolvedIds.get(key).addAll(resolvedIds.get(key));
                } else {
                    allResolvedIds.put(key, resolvedIds.get(key));
                }
            }
            progress++;
            callback.notifyProgress(progress / (float) k);
            // Interruption is checked only between sources, so a cancel waits for the current
            // source's transaction to finish.
            if (callback.isInterrupted()) {
                return null;
            }
        }

        // Posted on the same handler that reads currentStep for progress, so it runs before the
        // final notifyProgress(1f) posted later.
        HandlerFactory.getInstance().getDefaultHandler().post(
                () -> {
                    currentStep.add(1);
                }
        );
        return allResolvedIds;
    }

    /**
     * Returns the progress dialog at once. Collecting the pool and the search itself run as GCD
     * tasks and report back through callbacks. Selected ids the pool cannot resolve are skipped
     * without notice.
     */
    private static Dialog createDialogSearch(final ContextProvider provider, final DataSourcePool pool, final List<String> selectedIds, final List<Id> dtosToCheck, final SettableFuture<HashMap<Id, List<DTO>>> res) {
        final Context context = provider.getContext();
        // Set by the dialog's cancel button and read by the progress callback's isInterrupted,
        // carrying the user's cancel to the search thread.
        final RefBoolean forwardInterrupt = new RefBoolean();
        // Starts indeterminate until the first progress value other than -1 arrives.
        final DialogProgress msg = DialogBuilderFactory.getInstance().newDialogBuilderProgress(context).setTitle(TextRes.from(R.string.filesearch_search_title)).setIndeterminate(true).addButton(R.string.cancel, dialog -> {
            dialog.dismiss();
            forwardInterrupt.set(true);
        }).create();
        GCD.submit("collect sources", () -> {
            List<DataSource> linkingSources = new ArrayList<>();
            for (String id : selectedIds) {
                if (pool.canResolve(id)) {
                    linkingSources.add(pool.getDataSource(id).get());
                    LoggerFactory.getLogger(DSLinkerDialogBuilder.class).debug("using vfs to search {} ", id);
                }
            }
            DataSourcePool linkPool = DataSourcePool.create(linkingSources.toArray(new DataSource[]{}));
            // Uses the same cache that getMissingResources reads cached DTOs from.
            linkPool.setCache(VFS.getCache());
            // Logins run on this background task and may block. Sources that fail are removed
            // before the search starts.
            ensureAccess(linkPool, provider);
            return linkPool;
        }).addCallback(new PostFutureCallback<DataSourcePool>() {
            @Override
            protected void onCompleted(DataSourcePool p) {
                final RefInt currentStep = new RefInt(0);
                // The per-source search fills the first half of the bar. After currentStep becomes
                // 1, the final notifyProgress(1f) gives (1 + 1) / 2 = 1.
                final RefInt maxSteps = new RefInt(2);
                ListenableFuture<HashMap<Id, List<DTO>>> linkingFuture = GCD.submit("linking", () -> {
                    ProgressCallback<Float> callback = new ProgressCallback<Float>() {
                        boolean mUnkown = true;
                        private boolean mInterrupt;

                        @Override
                        public void notifyProgress(Float progr) {
                            // Posted to the default handler because notifyProgress is called from
                            // the search task.
                            HandlerFactory.getInstance().getDefaultHandler().post(
                                    () -> {
                                        // A value of -1 switches the dialog to indeterminate, and
                                        // any other value switches it back and is scaled by the
                                        // step. For example, step 0 with 0.5 shows 0.25.
                                        boolean unkown = progr == -1;
                                        if (mUnkown != unkown) {
                                            mUnkown = unkown;
                                            msg.setIndeterminate(mUnkown);
                                        }

                                        if (mUnkown) {
                                            return;
                                        }

                                        msg.setProgress((currentStep.get() + progr) / (maxSteps.get()));
                                    }
                            );
                        }

                        @Override
                        public void interrupt() {
                            mInterrupt = true;
                        }

                        @Override
                        public boolean isInterrupted() {
                            return mInterrupt || forwardInterrupt.get();
                        }
                    };
                    // Canceling the dialog also sets the callback's own interrupt flag.
                    msg.setListenerOnCanceled(() -> callback.interrupt());
                    HashMap<Id, List<DTO>> resolvedIds = getMissingResources(callback, p, dtosToCheck, currentStep);
                    if (resolvedIds == null) {
                        // Makes the future fail, so onFailed passes the exception to res and
                        // closes the dialog.
                        throw new InterruptedException("by user");
                    }
                    for (Id id : resolvedIds.keySet()) {
                        List<DTO> resolvedDTOIds = resolvedIds.get(id);
                        if (resolvedDTOIds.size() > 0) {
                            LoggerFactory.getLogger(getClass()).debug("matched {} -> {}", id, resolvedDTOIds.get(0));


                        } else {
                            LoggerFactory.getLogger(getClass()).debug("not matched {}", id);
                        }
                    }
                    callback.notifyProgress(1f);
                    return resolvedIds;
                });

                linkingFuture.addCallback(new ExceptionCallback());
                linkingFuture.addCallback(new PostFutureCallback<HashMap<Id, List<DTO>>>() {
                    @Override
                    protected void onCompleted(HashMap<Id, List<DTO>> ids) {
                        // Completes the caller's future before showing the summary dialog.
                        res.set(ids);
                        msg.dismiss();
                        createDialogDone(context, ids).show();
                    }

                    @Override
                    protected void onFailed(Throwable throwable) {
                        res.setException(throwable);
                        msg.dismiss();
                    }
                });
            }

            @Override
            protected void onFailed(Throwable throwable) {
                // Rethrows a failure of collecting sources on the default handler as a
                // RuntimeException.
                HandlerFactory.getInstance().getDefaultHandler().post(() -> {
                    throw new RuntimeException(throwable);
                });
            }
        });

        return msg;
    }

    /**
     * Counts Ids with at least one candidate as resolved and those with empty lists as not
     * resolved. For example, lists of sizes 1, 0 and 2 give "2 of 3".
     */
    private static Dialog createDialogDone(Context context, HashMap<Id, List<DTO>> ids) {
        int resolved = 0;
        int notresolved = 0;
        for (List<DTO> dtos : ids.values()) {
            if (dtos.size() > 0) {
                resolved++;
            } else {
                notresolved++;
            }
        }

        return Dlg.showMessage(context, "" + context.getResources().getString(R.string.filesearch_done_message_x_from_y_found, resolved, (resolved + notresolved)));
    }

    /**
     * Shows the source-selection dialog and returns a future for the Id-to-candidates map. The
     * future fails with InterruptedException when the user cancels or presses an extra button.
     */
    public static ListenableFuture<HashMap<Id, List<DTO>>> showDialogStart(final ContextProvider provider, final DataSourcePool pool, final List<Id> dtosToCheck, List<ErrHandlerBuilder.ButtonData> buttons) {
        final Context context = provider.getContext();
        final SettableFuture<HashMap<Id, List<DTO>>> res = SettableFuture.create();

        // Collects the distinct data source ids of dtosToCheck in first-seen order to preselect
        // them.
        List<String> selectedIds = new ArrayList<>(dtosToCheck.size());
        for (Id id : dtosToCheck) {
            String dId = id.getDataSourceId();
            if (!selectedIds.contains(dId)) {
                selectedIds.add(dId);
            }
        }

        // Offers every data source id the source manager knows, not only the preselected ones.
        final ViewStartScan scannerView = new ViewStartScan(context, SM.get().getDataSourceIds());
        scannerView.setMessage(context.getString(R.string.filesearch_start_message));
        scannerView.setSelection(selectedIds);
        DialogBuilderContent dialogBuilderContent = DialogBuilderFactory.getInstance().newDialogBuilderContent(context)
                .setTitle(R.string.filesearch_start_title)
                .setContent(scannerView)
                .addButton(TextRes.from(R.string.cancel), (OnClickListener) dialog -> {
                    dialog.dismiss();
                    res.setException(new InterruptedException());
                });

        if (buttons != null) {
            for (final ErrHandlerBuilder.ButtonData data : buttons) {
                // Each extra button ends the flow like cancel, then hands the scan view to its
                // listener.
                dialogBuilderContent.addButton(TextRes.from(data.label), (OnClickListener) dialog -> {
                    dialog.dismiss();
                    res.setException(new InterruptedException());
                    if (data.onClickListener != null) {
                        data.onClickListener.onClick(scannerView);
                    }
                });
            }
        }

        dialogBuilderContent.addButton(TextRes.from(R.string.button_okay), (OnClickListener) dialog -> {
            dialog.dismiss();
            // Passes the user's current selection, which may differ from the preselection. res is
            // completed later by the search.
            createDialogSearch(provider, pool, scannerView.getSelection(), dtosToCheck, res).show();
        }).setCancelable(false).create().show();

        return res;
    }

    /**
     * Runs off the main thread because login(...).await() blocks. It iterates over a copy because
     * sources are removed from the pool during the loop.
     */
    @NotInMain
    private static void ensureAccess(DataSourcePool dsPool, ContextProvider contextProvider) {
        for (DataSource dataSource : new ArrayList<>(dsPool.getDataSources())) {

            // Removes each source that has no matching ISource or whose login result is not ok.
            Optional<ISourceManager.ISource> s = SM.get().guessSourceByDataSourceId(dataSource.getId());
            if (s.isPresent()) {
                if (!s.get().login(contextProvider).await().isOk()) {
                    //remove access if login failed
                    dsPool.remove(dataSource.getId());
                }
            } else {
                //remove access if source unknown
                dsPool.remove(dataSource.getId());
            }

        }
    }
}
