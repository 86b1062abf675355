/*
 * Base editor screen that owns one CWProject and keeps it saved. The constructor picks the
 * project, either the one given or one popped from a transient stack of last-project ids. Saving
 * runs through saveSafely, save and the subclass's doSave, optionally followed by savePreview,
 * which stores a rendered teaser image. Saves start on crash, on pause, from autoSaveIfNeeded at
 * most every five minutes, and in releasePriorStateChange, which also pushes the current project
 * id when going forward. order checks the project under mCheckLock and routes the result to
 * onCheckSuccess, onCheckCancel or onIssuesAction.
 */
package de.brilaro.cewe.applib.core.ui.task;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.project.ProjectCheckLog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.DSStateChecker;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2i;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.FlatLock;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;

public abstract class AbsUIS_Editor<UICtrl extends UIController<?>, Activity extends WDYActivity, PrjDoc> extends
        AbsUIS<UICtrl, Activity> {
    /**
     * 1000 * 60 * 5 = 300000 ms, the minimum gap between two auto saves.
     */
    public static final int TIME_TO_AUTO_SAVE   = 1000 * 60 * 5;
    /**
     * Views added through addExtraView, kept so they can be tracked apart from other views of the
     * state.
     */
    protected              List<View>           mExtraViews = new ArrayList<View>();
    protected ListenableProgressFuture<Float, Void> mConsistencyCheckFuture;
    /**
     * Allows one project check at a time; order uses tryLock, so a second request while a check
     * runs is dropped.
     */
    protected FlatLock mCheckLock  = new FlatLock();
    /**
     * Zero means no auto save has run yet, which makes the first autoSaveIfNeeded call save at
     * once.
     */
    private   long     mTimeLastAutoSave;
    /**
     * One-shot flag read and reset by popSilentSaveOnExit when the state is left.
     */
    private boolean       mSilentSaveOnExit = false;
    private CWProject<PrjDoc> mProject;


    public AbsUIS_Editor(UICtrl controller, String stateName, CWProject<PrjDoc> project, boolean forceNew,
                         View... actionbarExtensions)
            throws SwitchingException {
        super(controller, stateName, actionbarExtensions);

        // The window background is replaced before the project is resolved, so it is set even if
        // initWithProject throws.
        Drawable bgPropEditWMarkerForeground = ((WDYActivity) controller.getContext()).getResources().getDrawable(R
                .drawable.bg_80);
        ((UIController) mController).getActivity().getWindow().getDecorView().setBackgroundDrawable
                (bgPropEditWMarkerForeground);
        UtilStartscreenNew.clearSavedStartScreenSelectionState(getContext());

        // The check log is cleared before loading, so ok/not-ok marks from a previous editor
        // session do not carry over.
        ProjectCheckLog.getInstance().clear();
        initWithProject(project, forceNew);
    }

    public AbsUIS_Editor(UICtrl controller, String stateName, CWProject<PrjDoc> project, View...
            actionbarExtensions) throws SwitchingException {
        this(controller, stateName, project, false, actionbarExtensions);
    }


    @Override
    public void onCrash(final Thread thr, final Throwable ex) {
        super.onCrash(thr, ex);
        Log.d(getClass(), "App crashed, trying to save project ...");
        Forked.fork(() -> {
            try {
                save(false, CWProject.SafeKind.Crash);
                Log.d(getClass(), "Yeah, could save your project :)");
            } catch (InterruptedException e) {} catch (ExecutionException e) {
                Log.d(getClass(), "Was not able to save :(", e);
            }
        });
    }

    /**
     * A null project with forceNew false means "reopen the last project": the top entry of the
     * transient list is read and removed. A null project with forceNew true leaves mProject null.
     */
    protected final void initWithProject(CWProject<PrjDoc> project, boolean forceNew) throws SwitchingException {
        if (project == null && !forceNew) {
            List<Map<String, String>> lastProjectMapList = new ArrayList<Map<String, String>>();
            try {
                // If reading fails, the list stays the empty one created above, so no project is
                // reopened and mProject stays null.
                lastProjectMapList = (List<Map<String, String>>) loadPropertiesTransient().get();
            } catch (InterruptedException e) {
                LoggerFactory.getLogger(AbsUIS_Editor.class).warn("failed to load lastProject", e);
            } catch (ExecutionException e) {
                LoggerFactory.getLogger(AbsUIS_Editor.class).warn("failed to load lastProject", e);
            }

            Map<String, String> lastProjectMap = null;

            if (lastProjectMapList != null && lastProjectMapList.size() > 0) {
                // The list works as a stack, and the last element is the most recently stored
                // project. For example, with two entries, index 1 is used.
                lastProjectMap = lastProjectMapList.get(lastProjectMapList.size() - 1);
            }

            if (lastProjectMap != null) {
                String projectId = lastProjectMap.get("lastproject");
                try {
                    mProject = loadProject(getController(), projectId);
                } catch (Throwable t) {
                    Exception e = new Exception("failed to load last Project with id: " + projectId, t);
                    Dlg.fixShowError(getContext(), e, Optional.some(new
                                    DefaultSourceNameProvider()),
                            Optional.some(new CWInternetErrorCallback(getController())));
                    throw new SwitchingException("failed to load last Project with id: " +
                            projectId);
                }
                // The entry is popped only after a successful load, and the shortened list is
                // written back.
                lastProjectMapList.remove(lastProjectMapList.size() - 1);
                savePropertiesTransient(lastProjectMapList);
            }
        } else {
            mProject = project;
        }
    }

    protected CWProject<PrjDoc> loadProject(UICtrl controller, String id) {
        // Calls get() on the workspace's load result directly; failures there reach the catch in
        // initWithProject.
        return ((CWProject<PrjDoc>) controller.getWorkspace().load(id).get());
    }

    public final CWProject<PrjDoc> getProject() {
        return mProject;
    }

    protected final ListenableFuture<DTO> revolveDoAuth(Id oid, final String expected) {

        // Resolution uses the data source pool of the current project, so getProject() must be
        // non-null here.
        return ((UIController) getController()).resolveDoAuth(getProject().getDSPool(), oid, expected);
    }

    protected final ListenableFuture<DTO> resolveBrokenInternet(Id oid, Throwable throwable) {
        return ((UIController) getController()).resolveMissingInternet(getProject().getDSPool(), oid, throwable);
    }

    protected final ListenableFuture<DTO> resolveRetryAgain(Id oid, Throwable throwable) {
        return ((UIController) getController()).resolveRetryAgain(getProject().getDSPool(), oid, throwable);
    }

    protected final ListenableFuture<HashMap<Id, List<DTO>>> resolveMissingEntry(List<Id> ids) {
        return ((UIController) getController()).resolveMissingEntry(getProject().getDSPool(), ids);
    }


    protected final ListenableFuture<DTO> revolveIgnoreAuth(DataSourcePool pProvider, Id pId, Exception pEx) {

        return ((UIController) getController()).resolveIgnoreAuth(pProvider, pId, pEx);
    }


    protected final ListenableFuture<DTO> revolveDoAuth(Id oid) {
        // Delegates with a null expected value.
        return revolveDoAuth(oid, null);
    }


    protected void setProject(CWProject<PrjDoc> project) {
        this.mProject = project;
    }

    protected abstract void onIssuesAction(List<Issue> issues);

    @NotInMain
    protected final void save(boolean updatePreview, CWProject.SafeKind kind) throws InterruptedException,
            ExecutionException {


        IProductPreviewEngine previewEngine = getProductPreviewEngine();

        save(updatePreview, kind, previewEngine, getProject());
    }

    /**
     * Optional preview update synchronously
     */
    @NotInMain
    protected final void save(boolean updatePreview, CWProject.SafeKind kind,
                              IProductPreviewEngine previewEngine, CWProject project) throws InterruptedException,
            ExecutionException {
        Result<None, DSErr> result = doSave(kind);
        if (result.hasErr()) {
            Log.e(getClass(), "Error while saving project", result.getErr().asException());
            Interrupt.rethrow(result.getErr().asException());
            // Any DSErr leads to an ExecutionException wrapping the error's exception, after it
            // has been logged and passed to Interrupt.rethrow.
            throw new ExecutionException(result.getErr().asException());
        }

        if (updatePreview) {
            savePreview(previewEngine, project);
        }
    }

    protected abstract CWProject getProjectManager();

    protected abstract boolean needsSave();

    @NotInMain
    protected abstract Result<None, DSErr> doSave(CWProject.SafeKind kind) throws InterruptedException;

    protected void setPreviewSize(int width, int height) {
        // Affects only bitmaps created by later savePreview calls.
        mPreviewSize = new Vec2i(width, height);
    }

    /**
     * Default preview bitmap size of 512 x 256 pixels.
     */
    private Vec2i mPreviewSize = new Vec2i(512, 256);

    @NotInMain
    protected final boolean saveSafely(boolean updatePreview, CWProject.SafeKind kind, boolean silent) throws
            InterruptedException {
        if (needsSave()) {
            try {
                save(updatePreview, kind);
                if (!silent) {
                    main.run(() -> Toast.makeText(mContext, R.string.pb_project_saved, Toast.LENGTH_SHORT).show());
                }
                return true;
            } catch (final ExecutionException e) {
                if (!silent) {
                    main.run(() -> DefaultFutureManager.showExceptionDialog(getController(), e.getCause(), null,
                            null, null));
                }
                return false;
            }
        }
        return false;
    }

    @NotInMain
    protected final boolean savePreview(IProductPreviewEngine previewEngine, CWProject project) throws
            InterruptedException {
        try {
            if (shouldSaveNewPreview()) {
                if (previewEngine != null) {
                    IBitmap bmp = getController().getGraphicsForEngines().createBitmap(mPreviewSize.x,
                            mPreviewSize.y);
                    // The bitmap is cleared to transparent before rendering, so areas the engine
                    // does not draw stay see-through.
                    bmp.eraseColor(Color.TRANSPARENT);

                    previewEngine.render(getController().getGraphicsForEngines().createCanvas(bmp),
                            bmp.getWidth(), bmp.getHeight());


                    // The rendered bitmap is stored as the project's teaser extra image inside a
                    // data transaction with isolation level None.
                    Result result = project.getData().execute(DataSource.IsolationLevel.None,
                            tx -> project.saveExtraImage(tx, bmp,
                                    CWProject.EXTRA_IMAGE_TEASER_ID));
                    if (result.hasErr()) {
                        throw ((DSErr) result.getErr()).asException();
                    }
                    // besides we must update the cache

                    Id oid = Path.create(CWProject.EXTRA_IMAGE_FOLDER_ID, CWProject.EXTRA_IMAGE_TEASER_ID).toId
                            ("data" + project.getId());
                    Result res = DataSourceCache.updateId(VFS.getCache(), project.getData(), oid)
                            .logErr();
                    if (res.hasErr()) {
                        Log.e(getClass(), "Error while creating preview 2");
                    }
                }
            }
            return true;
        } catch (Throwable e) {
            // Interrupt.rethrow is called before the error is logged and before false is returned.
            Interrupt.rethrow(e);
            Log.e(getClass(), "Error while creating preview", e);
            return false;
        }
    }

    protected boolean shouldSaveNewPreview() {
        return true;
    }

    protected final void autoSaveIfNeeded() {
        // Saves on the first call or when more than 300000 ms have passed. With the last save at
        // time t, a call at t+299999 is skipped and a call at t+300001 saves.
        if (mTimeLastAutoSave == 0 || (System.currentTimeMillis() - mTimeLastAutoSave) > TIME_TO_AUTO_SAVE) {
            Log.d(getClass(), "### auto saving ...");
            Forked.fork(() -> {
                try {
                    // A silent Auto save without a preview; it does nothing when needsSave() is
                    // false.
                    saveSafely(false, CWProject.SafeKind.Auto, true);
                } catch (InterruptedException e) {
                }
            });
            // The timestamp is set when the save is started, not when it finishes, so a failed
            // save still postpones the next attempt by five minutes.
            mTimeLastAutoSave = System.currentTimeMillis();
        }
    }

    @Override
    public void activityOnPause() {
        super.activityOnPause();

        if (needsSave()) {
            // Saves with a preview update in a forked task; any failure is dropped without notice.
            Forked.fork(() -> {

                try {
                    save(true, CWProject.SafeKind.Auto);
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                }
            });
        } else {
            Log.d(getClass(), "### Hey, dont need to save the project!");
        }
    }

    /**
     * Checks the project and calls onCheckSuccess or onCheckCancel depending on the found issues.
     */
    protected void order(CWProject<PrjDoc> prj) {
        // If a check is already running, the request is ignored and onOrder is not called.
        if (!mCheckLock.tryLock()) return;

        onOrder(prj);

        WaitingDialog.forProgressRunnable(getContext(), true, getContext().getString(R.string
                .check_project), (callback) -> {
            try {
                // Results are posted back with main.runLater, so the check callbacks run
                // separately from the worker.
                List<Issue> issues = prj.check(callback, null);
                main.runLater(() -> {
                    if (issues.isEmpty()) {
                        ProjectCheckLog.getInstance().setOk(prj.getId());
                        onCheckSuccess(prj);
                    } else {
                        // Hands over three callbacks: acting on the issues, accepting them (marked
                        // ok, then onCheckSuccess) and cancelling (marked not ok, then
                        // onCheckCancel).
                        ProjectSpecifics.showProjectIssues(
                                getController(),
                                prj,
                                issues,
                                AbsUIS_Editor.this::onIssuesAction,
                                () -> {
                                    ProjectCheckLog.getInstance().setOk(prj.getId());
                                    onCheckSuccess(prj);
                                },
                                () -> {
                                    ProjectCheckLog.getInstance().setNotOk(prj.getId());
                                    onCheckCancel(prj);
                                })
                        ;

                    }
                });

            } catch (InterruptedException e) {
                //ignore empty
            } finally {
                // The lock is released on every path of the worker, including interruption, where
                // no callback is called.
                mCheckLock.unlock();
            }
        });
    }

    /**
     * Shows issues that were cached in the transient storage.
     */
    protected void checkCachedActions() {

        Map<String, Object> storage = getTransientStorage();
        // The "showIssues" entry is removed before it is handled, so cached issues are shown once.
        List<Issue> issues = (List<Issue>) storage.get("showIssues");
        if (issues != null) {
            storage.remove("showIssues");
            main.runNow(() -> {
                onIssuesAction(issues);
            });
        }
    }

    protected void onOrder(CWProject<PrjDoc> prj) {
    }

    protected abstract void onCheckSuccess(CWProject<PrjDoc> prj);

    protected void onCheckCancel(CWProject<PrjDoc> prj) {
    }

    protected abstract IProductPreviewEngine getProductPreviewEngine();

    @Override
    protected boolean releasePriorStateChange(final Runnable runnable) {
        Context ctx = getContext();

        Runnable run = () -> {
            try {
                // Saves with a preview and the User kind. The silent flag is consumed here, and
                // the pending state change runs only after saveSafely returns normally. If the
                // save is interrupted, the runnable is never posted.
                saveSafely(true, CWProject.SafeKind.User, popSilentSaveOnExit());
                main.runLater(runnable);
            } catch (InterruptedException e) {
            }
        };

        WaitingDialog.forRunnable(ctx, false, null, run);
        // When moving forward, the current project id is pushed onto the transient stack that
        // initWithProject pops, so returning reopens this project.
        if (getProject() != null && ((UIController) getController()).isGoingForward()) {
            List<Map<String, String>> lastProjectMapList = null;
            try {
                lastProjectMapList = (List<Map<String, String>>) loadPropertiesTransient().get();
            } catch (InterruptedException e) {
                LoggerFactory.getLogger(AbsUIS_Editor.class).warn("lastProjectMap not existing", e);
            } catch (ExecutionException e) {
                LoggerFactory.getLogger(AbsUIS_Editor.class).warn("lastProjectMap not existing", e);
            }
            // A missing or unreadable list starts a new stack instead of failing the switch.
            if (lastProjectMapList == null)
                lastProjectMapList = new ArrayList<Map<String, String>>();
            Map<String, String> lastProjectMap = new HashMap<String, String>();
            lastProjectMap.put("lastproject", getProject().getId());
            lastProjectMapList.add(lastProjectMap);
            savePropertiesTransient(lastProjectMapList);
        }

        DSStateChecker.get().clear();

        return true;
    }

    public void addExtraView(View v) {
        addView(v);
        mExtraViews.add(v);
    }

    public void removeExtraView(View v) {
        removeView(v, false);
        mExtraViews.remove(v);
    }

    /**
     * Returns the flag for a silent save on exit. The getter consumes the state and resets it to false.
     */
    public boolean popSilentSaveOnExit() {
        // The flag is reset on read, so a silent exit applies to one exit only.
        boolean res = mSilentSaveOnExit;
        mSilentSaveOnExit = false;
        return res;
    }

    /**
     * Returns the value just set.
     */
    public boolean setSilentSaveOnExit(boolean silentSaveOnExit) {
        mSilentSaveOnExit = silentSaveOnExit;
        return mSilentSaveOnExit;
    }
}
