/*
 * Runs an interactive search that finds candidate resources for a list of ids across the user's
 * data sources. showDialogStart offers a set of source ids and returns a future. Confirming opens
 * a progress dialog while one background task builds a pool from the chosen sources and
 * authenticates them. A second task then asks each source in turn for candidates per id. The
 * resulting map completes the future and a summary dialog follows. Cancelling the first dialog
 * fails the future with CancellationException, while cancelling the search sets an interrupt flag
 * that is checked after each source.
 */
package de.brilaro.cewe.applib.core.ui.task.vfslinker;

import android.content.Context;

import de.brilaro.android.sourcemanager.dslinker.ViewStartScan;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.DialogProgress;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.slf4j.LoggerFactory;

import std.BinaryFunction;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSBlobLocator;
import std.datasource.implementations.DataSourceCache;

public class VFSLinkerDialogBuilder {
    private VFSLinkerDialogBuilder() {
    }

    /**
     * Returns, per id, the candidate DTOs merged from every source in the pool, or null when
     * progressCallback reports an interrupt after a source finishes. i is increased on the default
     * handler once per source so the progress dialog can offset its fraction.
     */
    private static HashMap<Id, List<DTO>> getMissingResources(final ProgressCallback<Float> progressCallback, DataSourcePool dataSourcePool, final List<Id> idsToFound, final RefInt i) {
        HashMap<Id, List<DTO>> resultSet = new HashMap<>();
        int currentSource = 0;
        for (DataSource df : dataSourcePool.getDataSources()) {
            // Each source is searched inside its own transaction; a failed transaction yields an
            // empty map, so that source adds nothing.
            Result<HashMap<Id, List<DTO>>, DSErr> res = df.execute(DataSource.IsolationLevel.None, tx -> {
                List<DTO> miss = new ArrayList<>(8);
                HashMap<Id, List<DTO>> unsolved = new HashMap<>();
                for (int j = 0; j < idsToFound.size(); j++) {
                    List<DTO> located = new ArrayList<>();
                    Id id = idsToFound.get(j);
                    // Uses the cached DTO when the VFS cache has one, so its hash and name can be
                    // compared; otherwise a bare DTO carrying only the id is searched.
                    Result<DTO, DSErr> dtoResult = DataSourceCache.getDTO(VFS.getCache(), id);
                    DTO dto;
                    if (dtoResult.isOk()) {
                        dto = dtoResult.get();
                    } else {
                        dto = DTOBuilder.define(id.getDataSourceId()).put(DTId.class, new DTId(id)).create();
                    }
                    LoggerFactory.getLogger(VFSLinkerDialogBuilder.class).debug("checking {}...", dto);
                    Result<List<DTO>, DSErr> locate = null;
                    // Sources that offer a DSBlobLocator answer per id directly, with results
                    // collected into located; for the other sources the DTO is queued in miss for
                    // the generic search below.
                    if (tx.getAbstraction(DSBlobLocator.class).isOk()) {
                        locate = tx.getAbstraction(DSBlobLocator.class).get().locate(dto, 3);
                    } else if (unsolved.get(idsToFound.get(j)) == null || unsolved.get(idsToFound.get(j)).isEmpty()) {
                        miss.add(dto);
                    }

                    if (locate != null && locate.isOk()) {
                        located.addAll(locate.get());
                    }
                    // Every id gets an entry, empty when nothing was located, so a successful
                    // transaction reports all requested ids.
                    unsolved.put(id, located);
                }

                if (miss.size() > 0) {
                    // Scores a candidate pair: equal MD5 hashes add 9999 and equal readable names
                    // add 10. A hash and name match scores 10009, a name match alone scores 10,
                    // and neither scores 0, so a hash match always outranks a name match.
                    DSStatic00PublicDeclarations.BlobSearchConfig blobSearchConfig = new DSStatic00PublicDeclarations.BlobSearchConfig(new BinaryFunction<Integer, DTO, DTO>() {
                        @Override
                        public Integer apply(DTO a, DTO b) {
                            int quality = 0;
                            String md5_1 = a.get(DTHashMD5.class, null);
                            String md5_2 = b.get(DTHashMD5.class, null);
                            if (md5_1 != null && md5_2 != null) {
                                if (md5_1.equals(md5_2)) {
                                    quality = 9999;
                                }
                            }
                            if (DS.getReadableName(a).equals(DS.getReadableName(b))) {
                                quality += 10;
                            }
                            return quality;
                        }
                    });
                    blobSearchConfig.MAX_RESULTS = 1;
                    blobSearchConfig.MAX_JOBS_IN_QUEUE = 10000;
                    // Runs the generic search over this source for all queued DTOs at once.
                    Result<Map<DTO, List<DTO>>, DSErr> result = DS.locateBlobGeneric(df, Id.createEmpty(df.getId()), miss, blobSearchConfig);
                    if (result.isOk()) {
                        for (Map.Entry<DTO, List<DTO>> e : result.get().entrySet()) {
                            // Results are keyed back by the DTId of the queried DTO and appended
                            // to any list the locator path already stored for that id.
                            List<DTO> existing = unsolved.get(e.getKey().get(DTId.class).get());
                            if (existing == null) {
                                existing = new ArrayList<DTO>(e.getValue());
                                unsolved.put(e.getKey().get(DTId.class).get(), existing);
                            } else {
                                existing.addAll(e.getValue());
                            }
                        }
                    }
                }

                return Result.ok(unsolved);
            });
            HashMap<Id, List<DTO>> unsolved = res.isOk() ? res.get() : new HashMap<>();
            // Merging across sources appends to the list already stored for an id; the first
            // source's list object itself becomes the map value.
            for (Id id : unsolved.keySet()) {
                if (resultSet.containsKey(id)) {
                    resultSet.get(id).addAll(unsolved.get(id));
                } else {
                    resultSet.put(id, unsolved.get(id));
                }
            }
            currentSource++;
            HandlerFactory.getInstance().getDefaultHandler().post(() -> i.add(1));
            // Fraction of sources done; with 4 sources, finishing the second reports 0.5.
            progressCallback.notifyProgress((float) currentSource / (float) dataSourcePool.getDataSources().size());
            // Interruption is checked only here, after a whole source has finished.
            if (progressCallback.isInterrupted()) {
                resultSet = null;
                break;
            }
        }
        return resultSet;
    }

    /**
     * Shows the dialog that lets the user choose the sources to search for missing resources and starts the search.
     *
     * @return completes with the found resources per id, or fails if the search was aborted or failed
     */
    public static ListenableFuture<HashMap<Id, List<DTO>>> showDialogStart(final UIController uiController, final DataSourcePool dataSourcePool, List<Id> ids) {
        Context ctx = uiController.getContext();
        final SettableFuture<HashMap<Id, List<DTO>>> res = SettableFuture.create();
        // The view is offered the ids from getAvailableUIDs; the selection it returns on OK
        // becomes the list of sources to search.
        ViewStartScan viewStartScan = new ViewStartScan(ctx, getAvailableUIDs(ctx));
        viewStartScan.setMessage(ctx.getString(R.string.filesearch_start_message));
        if (ids.size() > 0) {
            Id id = ids.get(0);
            viewStartScan.setSelection(new ArrayList<>());
        }
        DialogContent startdialog = DialogBuilderFactory.getInstance().newDialogBuilderContent(ctx)
                .setTitle(R.string.filesearch_start_title)
                .setContent(viewStartScan)
                .addButton(TextRes.from(R.string.cancel), (OnClickListener) dialog -> {
                    // Cancelling here completes the future exceptionally, so callers see a
                    // CancellationException.
                    dialog.dismiss();
                    res.setException(new CancellationException());
                })
                .addButton(TextRes.from(R.string.button_okay), (OnClickListener) dialog -> {
                    // The future is handed on and completed later by the search dialog's
                    // callbacks.
                    dialog.dismiss();
                    createDialogSearch(uiController, dataSourcePool, viewStartScan.getSelection(), ids, res).show();
                })
                .create();
        startdialog.show();
        return res;
    }


    /**
     * Starts the background work at once, before the caller shows the returned dialog.
     * forwardInterrupt links the dialog's cancel button to the search's interrupt check.
     */
    private static Dialog createDialogSearch(final UIController uiController, final DataSourcePool dataSourcePool, final List<String> selection, final List<Id> dtosToCheck, final SettableFuture<HashMap<Id, List<DTO>>> res) {
        final RefBoolean forwardInterrupt = new RefBoolean();
        final DialogProgress msg = DialogBuilderFactory.getInstance().newDialogBuilderProgress(uiController.getContext())
                .setTitle(TextRes.from(R.string.filesearch_search_title))
                .setIndeterminate(true)
                .addButton(R.string.cancel, dialog -> {
                    dialog.dismiss();
                    forwardInterrupt.set(true);
                }).create();
        // ensureAccess waits on each authentication, so this work runs in the submitted task.
        // Selected ids the pool cannot resolve are skipped silently.
        ListenableFuture<DataSourcePool> collectSources = GCD.submit("collect sources", () -> {
            // collect DataSources from selection
            List<DataSource> sourceList = new ArrayList<>();
            for (String id : selection) {
                if (dataSourcePool.canResolve(id)) {
                    sourceList.add(dataSourcePool.getDataSource(id).get());
                    LoggerFactory.getLogger(VFSLinkerDialogBuilder.class).debug("using vfs to search {} ", id);
                }

            }
            DataSourcePool pool = DataSourcePool.create(sourceList.toArray(new DataSource[0]));
            pool.setCache(VFS.getCache());
            ensureAccess(pool, uiController);
            return pool;
        });
        collectSources.addCallback(new PostFutureCallback<DataSourcePool>() {
            @Override
            protected void onCompleted(final DataSourcePool arg) {
                // i counts finished sources and max is fixed at 2; the dialog shows (i + fraction)
                // / max, so with i at 1 and a fraction of 0.5 the bar reads 0.75.
                final RefInt i = new RefInt(0);
                final RefInt max = new RefInt(2);
                ListenableFuture<HashMap<Id, List<DTO>>> result = GCD.submit("linking", () -> {
                    ProgressCallback<Float> progressCallback = new ProgressCallback<Float>() {
                        private boolean mInterrupt;
                        private boolean mUnkown = true;

                        @Override
                        public void notifyProgress(final Float arg) {
                            // Updates run on the default handler. An argument of -1 switches the
                            // dialog to indeterminate and any other value switches it back to
                            // determinate; the mode only changes when it differs from the current
                            // one.
                            HandlerFactory.getInstance().getDefaultHandler().post(() -> {
                                boolean nowUnknown = (arg == -1);
                                if (mUnkown != nowUnknown) {
                                    mUnkown = nowUnknown;
                                    msg.setIndeterminate(mUnkown);
                                }
                                if (!mUnkown) {
                                    msg.setProgress((i.get() + arg) / max.get());
                                }
                            });

                        }

                        @Override
                        public void interrupt() {
                            mInterrupt = true;
                        }

                        @Override
                        public boolean isInterrupted() {
                            // Either the callback's own interrupt or the dialog's cancel button
                            // stops the search.
                            return mInterrupt || forwardInterrupt.get();
                        }
                    };
                    // Cancelling the dialog itself, not just its button, also interrupts the
                    // search.
                    msg.setListenerOnCanceled(progressCallback::interrupt);
                    HashMap<Id, List<DTO>> missing = getMissingResources(progressCallback, arg, dtosToCheck, i);
                    // A null map means the search stopped on an interrupt; throwing fails the
                    // result future so the failure path below runs.
                    if (missing == null) {
                        throw new InterruptedException("by user");
                    }
                    for (Id id : missing.keySet()) {
                        List<DTO> dtos = missing.get(id);
                        if (dtos.size() > 0) {
                            LoggerFactory.getLogger(getClass()).debug("matched {} -> {}", id, dtos.get(0));
                        } else {
                            LoggerFactory.getLogger(getClass()).debug("not matched {}", id);
                        }
                    }
                    progressCallback.notifyProgress(1f);
                    return missing;
                });
                result.addCallback(new ExceptionCallback());
                result.addCallback(new PostFutureCallback<HashMap<Id, List<DTO>>>() {
                    @Override
                    protected void onCompleted(HashMap<Id, List<DTO>> arg) {
                        // Completes the caller's future, then replaces the progress dialog with
                        // the summary.
                        res.set(arg);
                        msg.dismiss();
                        createDialogDone(uiController.getContext(), arg).show();
                    }

                    @Override
                    protected void onFailed(Throwable t) {
                        // Interruption and search errors reach the caller as the future's
                        // exception.
                        res.setException(t);
                        msg.dismiss();
                    }
                });
            }

            @Override
            protected void onFailed(final Throwable t) {
                // A failure while collecting or authenticating sources is rethrown, wrapped, on
                // the default handler's thread.
                HandlerFactory.getInstance().getDefaultHandler().post(() -> {
                    throw new RuntimeException(t);
                });

            }
        });

        return msg;
    }


    /**
     * Counts ids with at least one candidate as found; for 5 ids of which 3 have candidates, the
     * message gets 3 and 5.
     */
    private static Dialog createDialogDone(Context ctx, HashMap<Id, List<DTO>> arg) {
        int found = 0;
        int notfound = 0;
        for (List<DTO> l : arg.values()) {
            if (l.size() > 0) {
                found++;
            } else {
                notfound++;
            }
        }
        String message = ctx.getResources().getString(R.string.filesearch_done_message_x_from_y_found, found, found + notfound);
        return DialogBuilderFactory.showMessageDialog(ctx, TextRes.from(R.string.filesearch_done_title), TextRes.from("" + message));
    }


    /**
     * Builds the offered source ids in a fixed order. mediastore, the default VFS id and picasa
     * are always included, and cwcloud unless either customization check is true. acd is added
     * unless isCustKruidvat is true, and dropbox, cifs, dlna and viscam only when the
     * configuration enables them.
     */
    private static List<String> getAvailableUIDs(Context ctx) {
        List<String> result = new ArrayList<String>();
        AbsApplicationCewe application = (AbsApplicationCewe) ctx.getApplicationContext();
        CWMConfiguration.CWCConfigPhotoworld err = application.getCEWEModuleManager().getModule(CWMConfiguration.class).getPhotoworldConfiguration();
        CWMCustomization customization = application.getCEWEModuleManager().getModule(CWMCustomization.class);
        result.add("mediastore");
        result.add(VFS.getDefault().getId());
        if (!(customization.isCustKruidvat() || customization.isCustPixum()))
            result.add("cwcloud");
        if (err.isSrcDropBox()) result.add("dropbox");
        if (err.isSrcSMB()) result.add("cifs");
        if (err.isSrcDLNA()) result.add("dlna");
        if (err.isSrcVisCam()) result.add("viscam");
        if (!customization.isCustKruidvat()) result.add("acd");
        result.add("picasa");

        return result;
    }

    /**
     * Each source is authenticated once, through its root. A source is kept if its authentication
     * succeeds or fails without a cancellation in its trace.
     */
    private static void ensureAccess(DataSourcePool pool, UIController uiController) {
        // Blocks on each authentication through get() until it ends, one source after another.
        List<String> ids = new ArrayList<>();
        for (DataSource ds : pool.getDataSources()) {
            try {
                uiController.resolveDoAuth(pool, Id.createEmpty(ds.getId())).get();
                ids.add(ds.getId());
            } catch (Exception e) {
                if (Objects.traceContains(e, CancellationException.class)) {
                    LoggerFactory.getLogger(VFSLinkerDialogBuilder.class).warn("removing {} due to failure: {}", ds.getId(), e.toString());
                    continue;
                }
                ids.add(ds.getId());
            }
        }
        // Removal walks a copy so the pool's list is not changed while it is iterated.
        for (DataSource ds : new ArrayList<>(pool.getDataSources()))
            if (!ids.contains(ds.getId())) pool.remove(ds.getId());
    }
}
