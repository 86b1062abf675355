package de.brilaro.cewe.applib.core.ui.task.editor.projectengine;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectRenderEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.math.Vec2f;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import std.Optional;

/**
 * Coordinates one render, one touch and one edit engine over a single project. It forwards group
 * changes, view matrix updates, selection and content edits to all of them, and triggers the view
 * repaint.
 */
public abstract class AbsProjectEngineController<ProjectType, ObjType, PrjGrpId> {

    /**
     * Called on the main thread, because the controller posts every render callback through the
     * main handler.
     */
    public interface ListenerOnRender<PrjGrpId> {
        public void onRender(float progressPercent);

        public void onRender();

        public void onRendered(PrjGrpId prjGrpId);

        public void onRenderFailed(Throwable t);
    }

    public interface ListenerOnSelectObject {
        public void onSelectObject(String id);

        public void onClearSelection();
    }

    public interface ListenerHistory {

        /**
         * Is called, after this kind of an action happened
         *
         * @param action the action, that happened. Redo and undo is not triggered
         */
        public void onUndo(HistoryAction action);


        /**
         * Is called, after this kind of an action happened
         *
         * @param action the action, that happened. Redo and undo is not triggered
         */
        public void onRedo(HistoryAction action);

        /**
         * As soon, as a new undo snapshot has been created.
         */
        public void onUndoSnapshot();
    }


    public interface ListenerOnDraw {
        public boolean onDraw(Canvas canvas);
    }

    public interface ListenerOnSetViewport {
        public void onSetViewport(int width, int height);
    }

    public interface ListenerOnPrjOrientationChanged {
        public void onPrjOrientationChanged(UtilWDYPPM.Orientation prjOrientation, boolean switchedWidthHeight);
    }


    public interface ListenerOnChangeGroupId<PrjGrpId> {
        void onChangeGroupId(PrjGrpId prjGrpId);
    }

    public interface ListenerOnInvalidate<PrjGrpId> {
        void onInvalidate(PrjGrpId prjGrp);
    }

    public interface ListenerOnClickObjSel {
        void onClickObjSel(String currentSelLevelObjId);
    }

    public interface ListenerOnSettingContent {
        /**
         * Is called with this thread, that starts the setContent method,
         * e.g. ui thread
         *
         * @param content content
         */
        void onSettingContentStart(Object content);

        /**
         * Is called, after setting the content has finished or failed
         *
         * @param content content
         */
        void onSettingContentEnd(Object content);
    }

    protected IGraphics mGraphics;
    private final CWProject<ProjectType> mProject;

    /**
     * The actually active zGroup inside this activity
     */
    protected PrjGrpId mCurrentPrjGrpId;

    private UtilWDYPPM.Orientation mProjectOrientation = UtilWDYPPM.Orientation.DEFAULT;

    /**
     * Id of the latest invalidate request posted by postInvalidateView(); compared on the main
     * thread to tell which posted runnable is the newest.
     */
    private AtomicLong mInvalidateQueue = new AtomicLong(Long.MIN_VALUE);
    private AtomicInteger mSkips = new AtomicInteger(0);

    private IMatrix mMatrixView;
    /**
     * Bound to the main looper; used to deliver render and history callbacks on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected IProjectRenderEngine<?, PrjGrpId> mStoryboardRenderEngine;

    private IProjectRenderEngine<?, PrjGrpId> mEngineRender;
    private IProjectTouchEngine<ObjType, PrjGrpId> mEngineTouch;
    private IProjectEditEngine<?, PrjGrpId> mEngineEdit;
    private IViewProjectEngine mViewProjectEngine;

    private ListenerOnRender mListenerOnRender;
    private ListenerOnPrjOrientationChanged mListenerOnPrjOrientationChanged;
    private ListenerOnSelectObject mListenerOnSelectObject;
    private ListenerOnClickObjSel mListenerOnClickObjSel;
    private ListenerOnSetViewport mListenerOnSetViewport;
    private ListenerOnChangeGroupId<PrjGrpId> mListenerOnChangeGrpId;
    private ListenerOnInvalidate<PrjGrpId> mListenerOnInvalidate;
    private ListenerOnSettingContent mListenerOnSettingContent;


    private IProjectTouchEngine.ListenerViewMatrix mListenerViewMatrix;
    protected ImagePreviews mImagePreviews;
    private ListenerHistory mListenerHistory;

    public AbsProjectEngineController(IGraphics graphics, CWProject<ProjectType> project) {
        this.mProject = project;
        this.mGraphics = graphics;
    }

    protected void setEngines(IProjectRenderEngine<?, PrjGrpId> engineRender, IProjectTouchEngine<ObjType, PrjGrpId> engineTouch,
                              IProjectEditEngine<?, PrjGrpId> engineEdit)
            throws ExecutionException, InterruptedException {
        // prevent multiple initialization
        if (mEngineRender != null) {
            return;
        }
        this.mEngineRender = engineRender;
        this.mEngineTouch = engineTouch;
        this.mEngineEdit = engineEdit;
        // Every engine gets the project before resetSettings(), because that step pushes the first
        // group id and the view matrix into all three engines.
        mEngineRender.setProject(mProject);
        mEngineTouch.setProject(mProject);
        mEngineEdit.setProject(mProject);
        // A storyboard engine only receives the project if a subclass assigned it before this
        // call.
        if (mStoryboardRenderEngine != null) {
            mStoryboardRenderEngine.setProject(mProject);
        }
        // The listeners below are registered afterwards, so engine callbacks during this first
        // dispatch are not routed through this controller.
        resetSettings();
        mEngineRender.setListenerOnInvalidated(() -> {
            onRenderInvalidated();
            postInvalidateView();
        });
        mEngineRender.setListenerOnRender(new ListenerOnRender<PrjGrpId>() {
            @Override
            public void onRender() {
                dispatchOnRender();
                postInvalidateView();
            }

            @Override
            public void onRender(float progressPercent) {
                dispatchOnRender(progressPercent);
            }

            @Override
            public void onRendered(PrjGrpId prjGrpId) {
                dispatchOnRendered(prjGrpId);
            }

            @Override
            public void onRenderFailed(Throwable t) {
                dispatchOnRenderFailed(t);
            }
        });
        mEngineTouch.setListenerTouchEngine(new IProjectTouchEngine.ListenerTouchEngine() {
            @Override
            public void onMark(String id) {
                mEngineEdit.mark(id);
                postInvalidateView();
                AbsProjectEngineController.this.onMark(id);
            }

            @Override
            public void onRemMark(String lastMarkedId) {
                mEngineEdit.remMark(lastMarkedId);
                postInvalidateView();
                AbsProjectEngineController.this.onRemMark(lastMarkedId);
            }

            @Override
            public void onSelect(String id) {
                // The touch engine has already selected the object, so only the edit and render
                // engines are updated before the subclass hook and the listener.
                mEngineEdit.select(id);
                mEngineRender.select(id);
                postInvalidateView();
                AbsProjectEngineController.this.onSelect(id);
                if (mListenerOnSelectObject != null) {
                    mListenerOnSelectObject.onSelectObject(id);
                }
            }

            @Override
            public void onRemSelect(String lastSelIdRemoved) {
                mEngineEdit.remSelect(lastSelIdRemoved);
                // The render engine drops its whole selection, not just the removed id.
                mEngineRender.clearSelection();
                postInvalidateView();
                AbsProjectEngineController.this.onRemSelect(lastSelIdRemoved);
                if (mListenerOnSelectObject != null) {
                    mListenerOnSelectObject.onClearSelection();
                }
            }

            @Override
            public void onClickSelected(String id) {
                if (mListenerOnClickObjSel != null) {
                    mListenerOnClickObjSel.onClickObjSel(id);
                }
            }

            @Override
            public void onClickLeftOfPrj() {

            }

            @Override
            public void onClickRightOfPrj() {

            }

        });
        mEngineTouch.setListenerViewMatrix(new IProjectTouchEngine.ListenerViewMatrix() {
            @Override
            public void onViewMatrixStart() {

                if (mListenerViewMatrix != null) {
                    mListenerViewMatrix.onViewMatrixStart();
                }

                postInvalidateView();
            }

            @Override
            public void onViewMatrixChanged(IMatrix matrix) {
                // View matrix changes from the touch engine are forwarded to the render and edit
                // engines only. mMatrixView is not updated.
                mEngineRender.setViewMatrix(matrix);
                mEngineEdit.setViewMatrix(matrix);

                if (mListenerViewMatrix != null) {
                    mListenerViewMatrix.onViewMatrixChanged(matrix);
                }
                postInvalidateView();
            }

            @Override
            public void onViewMatrixEnd() {

                if (mListenerViewMatrix != null) {
                    mListenerViewMatrix.onViewMatrixEnd();
                }

                postInvalidateView();
            }

        });
        mEngineEdit.setListenerOnDirtyObjects(new IProjectEditEngine.ListenerOnDirtyObjects() {
            @Override
            public void onDirtyObjectsAll() {

                // invalidates the whole project
                invalidate();
            }

            @Override
            public void onPreviewInvalidated(GroupId gid) {
                // Unchecked cast. Because of erasure nothing is checked here; a mismatch surfaces
                // only where the value is used as PrjGrpId.
                onInvalidate((PrjGrpId) gid);
            }

            @Override
            public void onRedraw() {
                postInvalidateView();
            }
        });

        // Called last, so subclasses see fully wired engines and listeners.
        onLazyInitialize(mProject);

    }

    protected void onLazyInitialize(CWProject<ProjectType> project) {
        // empty
    }


    protected abstract PrjGrpId getFirstPrjGrpId();

    public void setProjectOrientation(UtilWDYPPM.Orientation prjOrientation) {
        // With the same orientation nothing is forwarded and the listener is not called.
        if (mProjectOrientation == prjOrientation) {
            return;
        }

        // check, if width and height was swapped
        boolean widthHeightSwapped = UtilWDYPPM.Orientation.isWidthHeightSwapped(mProjectOrientation) !=
                UtilWDYPPM.Orientation.isWidthHeightSwapped(prjOrientation);
        this.mProjectOrientation = prjOrientation;

        mEngineEdit.setProjectOrientation(prjOrientation);
        mEngineRender.setProjectOrientation(prjOrientation);
        invalidateStoryboardEngine();
        mEngineTouch.setProjectOrientation(prjOrientation);

        if (mListenerOnPrjOrientationChanged != null) {
            mListenerOnPrjOrientationChanged.onPrjOrientationChanged(prjOrientation, widthHeightSwapped);
        }
    }

    public UtilWDYPPM.Orientation getProjectOrientation() {
        return this.mProjectOrientation;
    }


    /**
     * @return the current view matrix
     */
    public final IMatrix getViewMatrix() {
        // A copy is returned, so callers cannot change the stored matrix. mMatrixView is null
        // until setEngines() has run.
        IMatrix result = mMatrixView.getGraphics().createMatrix();
        result.set(mMatrixView);
        return result;
    }


    /**
     * Sets this zGroup to be the current and repaints/renders it
     */
    public void gotoNextPrjGrpId() {
        if (mProject == null) {
            return;
        }

        // Ids are compared by reference, so getGroupIdNext() must return the same instance to
        // signal that there is no next group.
        PrjGrpId nextGrpId = getGroupIdNext(mCurrentPrjGrpId, getData());
        if (nextGrpId == mCurrentPrjGrpId) {
            return;
        }
        mCurrentPrjGrpId = nextGrpId;
        // The subclass and listener hear of the change before the engines are switched to the new
        // group.
        dispatchOnChangedPrjGrpId(mCurrentPrjGrpId);
        dispatchPrjGrpIdIndex(mCurrentPrjGrpId, true);
    }

    protected abstract boolean isGroupIdPresent(PrjGrpId groupId);

    /**
     * Sets this zGroup to be the current and repaints/renders it
     */
    public final void gotoPrevPrjGrpId() {
        if (mProject == null) {
            return;
        }

        PrjGrpId prevGroupId = getGroupIdPrev(mCurrentPrjGrpId, getData());

        if (prevGroupId == mCurrentPrjGrpId) {
            return;
        }

        mCurrentPrjGrpId = prevGroupId;
        dispatchOnChangedPrjGrpId(mCurrentPrjGrpId);
        dispatchPrjGrpIdIndex(mCurrentPrjGrpId, true);
    }

    /**
     * @param prjGrpId
     * @return true, the index could be changed to be this one, false otherwise
     */
    protected final boolean gotoPrjGrpId(PrjGrpId prjGrpId) {
        return gotoPrjGrpId(prjGrpId, false);
    }

    /**
     * @param prjGrpId
     * @return true, the index could be changed to be this one, false otherwise
     */
    public final boolean gotoPrjGrpId(PrjGrpId prjGrpId, boolean forceRedraw) {
        if (!isGroupIdPresent(prjGrpId)) {
            return false;
        }

        // Reference comparison. With forceRedraw the same id is dispatched again, which also
        // clears the selection.
        if (mCurrentPrjGrpId == prjGrpId && !forceRedraw) {
            return false;
        }
        if (mProject == null) {
            return false;
        }
        // Here the engines receive the new id before the subclass and listener are told.
        mCurrentPrjGrpId = prjGrpId;
        dispatchPrjGrpIdIndex(mCurrentPrjGrpId, true);
        dispatchOnChangedPrjGrpId(mCurrentPrjGrpId);
        return true;
    }


    /**
     * Initializes all setting values and selects the first project group
     */
    private void resetSettings() {
        // This is the only place mMatrixView is assigned.
        mMatrixView = mGraphics.createMatrix();
        mCurrentPrjGrpId = getFirstPrjGrpId();
        dispatchOnChangedPrjGrpId(mCurrentPrjGrpId);
        dispatchPrjGrpIdIndex(mCurrentPrjGrpId, true);
        dispatchMatrix(mMatrixView);
    }


    public RectF getViewportInViewCoordinates() {
        // Holds two points, (x0, y0) and (x1, y1): the top-left and bottom-right corners of the
        // view.
        float[] pts = new float[4];
        IMatrix matrixInvert = mGraphics.createMatrix();
        mMatrixView.invert(matrixInvert);
        pts[0] = 0;
        pts[1] = 0;
        //noinspection ConstantConditions
        pts[2] = ((View) mViewProjectEngine).getMeasuredWidth();
        pts[3] = ((View) mViewProjectEngine).getMeasuredHeight();
        // The inverse matrix maps view pixels into project coordinates. For example, a view matrix
        // scaling by 2 and an 800x600 view give the rect (0, 0, 400, 300). Before measuring, both
        // sizes are 0 and the rect collapses to a point.
        matrixInvert.mapPoints(pts);
        return new RectF(pts[0], pts[1], pts[2], pts[3]);
    }


    /**
     * invalidates the project and renders it new
     */
    public void invalidate() {
        // Does nothing before setEngines().
        if (mEngineRender == null) {
            return;
        }
        // The subclass hook runs before the engines reset and onInvalidated() after them. The
        // external listener is told last.
        onInvalidate(mCurrentPrjGrpId);
        mEngineRender.invalidate();
        mEngineTouch.invalidate();
        mEngineEdit.invalidate();
        invalidateStoryboardEngine();

        postInvalidateView();
        onInvalidated(mCurrentPrjGrpId);

        if (mListenerOnInvalidate != null) {
            mListenerOnInvalidate.onInvalidate(mCurrentPrjGrpId);
        }

    }

    protected void onInvalidate(PrjGrpId prjGrpId) {
        // empty
    }

    protected void onInvalidated(PrjGrpId prjGrpId) {
        // empty
    }

    /**
     * Resets engine values only: no repaint, no storyboard, no hooks or listener.
     */
    public final void invalidateJustValues() {
        if (mEngineRender == null) {
            return;
        }
        mEngineRender.invalidate();
        mEngineTouch.invalidate();
        mEngineEdit.invalidate();
    }



    /**
     * Unlike invalidate() there is no guard, so this needs setEngines() to have run.
     */
    public final void invalidateBounds() {
        mEngineRender.invalidateBounds();
        mEngineTouch.invalidateBounds();
        mEngineEdit.invalidateBounds();
        postInvalidateView();
    }

    /**
     * Notifies subclasses and the listener about the changed project group
     */
    private final void dispatchOnChangedPrjGrpId(PrjGrpId prjGrpId) {
        onChangedPrjGrpId(prjGrpId);
        if (mListenerOnChangeGrpId != null) {
            mListenerOnChangeGrpId.onChangeGroupId(prjGrpId);
        }
    }

    /**
     * Is called by dispatchOnChangedPrjGrpId(), after mCurrentPrjGrpId has been set
     */
    protected void onChangedPrjGrpId(PrjGrpId prjGrpId) {
        // empty
    }



    protected void dispatchPrjGrpIdIndex(PrjGrpId prjGrpId, boolean clearSelection) {
        // Group changes before setEngines() are ignored here, but the subclass and listener are
        // still notified by the callers.
        if (mEngineRender == null) {
            return;
        }
        mEngineRender.setProjectGroupId(prjGrpId);
        mEngineTouch.setProjectGroupId(prjGrpId);
        mEngineEdit.setProjectGroupId(prjGrpId);

        // in ui thread, clear the selection
        if (clearSelection) {
            main.runNow(this::clearSelection);
        }
        postInvalidateView();
    }


    /**
     * @param matrix
     */
    private final void dispatchMatrix(IMatrix matrix) {
        mEngineRender.setViewMatrix(matrix);
        mEngineTouch.setViewMatrix(matrix);
        mEngineEdit.setViewMatrix(matrix);
    }


    /**
     * Is called by the renderer
     */
    private final void dispatchOnRender(float progressPercent) {
        // Render callbacks may arrive on a render thread. Posting moves the listener call to the
        // main thread. The listener field is read when the runnable runs, so a listener replaced
        // in between gets the call instead.
        mHandler.post(() -> {
            if (mListenerOnRender != null) {
                mListenerOnRender.onRender(progressPercent);
            }
        });

    }

    private final void dispatchOnRender() {
        mHandler.post(() -> {
            if (mListenerOnRender != null) {
                mListenerOnRender.onRender();
            }
        });
    }

    /**
     * Is called by the renderer
     */
    private final void dispatchOnRendered(PrjGrpId groupId) {
        mHandler.post(() -> {
            if (mListenerOnRender != null) {
                mListenerOnRender.onRendered(groupId);
            }
        });

    }

    /**
     * Is called by the renderer, on its thread, when it has drawn elements anew (e.g. in high resolution)
     */
    protected void onRenderInvalidated() {
        // empty
    }

    private final void dispatchOnRenderFailed(Throwable t) {
        mHandler.post(() -> {
            if (mListenerOnRender != null) {
                mListenerOnRender.onRenderFailed(t);
            }
        });
    }

    protected void invalidateStoryboardEngine() {
    }

    public final ListenableProgressFuture<Float, Void> lazyInit() {
        return GCD.submit("setting project", new ProgressCallable<Float, Void>() {
            @Override
            public Void call() throws Exception {

                return null;
            }
        });
    }


    /**
     * @return the ProjectData, that should not be modified outside for this renderer
     */
    public ProjectType getData() {
        return mProject.getModel().get();
    }

    protected final CWProject<ProjectType> getProject() {
        return mProject;
    }


    /**
     * Every implementing class need to destroy this class
     */
    public void destroy() {
        // No null guard: this needs setEngines() to have run.
        mEngineRender.destroy();
        mEngineTouch.destroy();
        mEngineEdit.destroy();
    }

    protected void onContentRemoved(String newContentId) {
        // empty
    }

    protected void onContentSet(Optional<?> newContentId) {
        // empty
    }

    protected void onEnableDnDMode() {
        // empty
    }

    protected void onDisableDnDMode() {
        // empty
    }


    /**
     * Called when the touch engine removes the selection of an object
     */
    protected void onRemSelect(String objId) {
        // empty
    }

    /**
     * Called when the touch engine selects an object
     */
    protected void onSelect(String objId) {
        // empty
    }


    /**
     * Called when the touch engine removes the mark of an object
     */
    protected void onRemMark(String objId) {
        // empty
    }

    /**
     * Called when the touch engine marks an object
     */
    protected void onMark(String objId) {
        // empty
    }

    /**
     * Creates the internal view here
     */
    protected ViewProjectEngine createView(Context context, IProjectRenderEngine renderEngine,
                                           IProjectTouchEngine touchEngine, IProjectEditEngine editEngine) {
        return new ViewProjectEngine(context, renderEngine, touchEngine, editEngine);
    }


    /**
     * @param context
     * @return a view, that displays this renderer
     */
    public View getView(Context context) {
        // Created once. Later calls return the same view, even when given a different context.
        if (this.mViewProjectEngine == null) {
            // The engines are passed as they are now, so calling this before setEngines() hands
            // null engines to the view.
            this.mViewProjectEngine = createView(context, this.mEngineRender, this.mEngineTouch, this.mEngineEdit);
            mViewProjectEngine.setListenerOnSetViewport((width, height) -> {
                // The subclass hook, which by default forwards the size to the edit engine, runs
                // before the external listener.
                onSetViewport(width, height);
                if (mListenerOnSetViewport != null) {
                    mListenerOnSetViewport.onSetViewport(width, height);
                }

            });
        }
        return (View) this.mViewProjectEngine;
    }

    /**
     * @param context      the context used to create the view, if it does not exist yet
     * @param listenerDraw the listener
     */
    protected final void setListenerOnDraw(Context context, ListenerOnDraw listenerDraw) {
        ((ViewProjectEngine) getView(context)).setListenerOnDraw(listenerDraw);
    }

    /**
     * Posts an invalidate of the view to the main thread. If there is no view, nothing is done.
     * Outdated requests are skipped, but at most 99 times in a row
     */
    public final void postInvalidateView() {
        // Before getView() or setView() there is no view, so the many calls made during
        // setEngines() and resetSettings() do nothing here.
        if (mViewProjectEngine == null) {
            return;
        }

        // Each request takes a new id, so only the most recently posted runnable sees its own id
        // equal to the counter. Starting at Long.MIN_VALUE gives the full 2^64 range before the
        // value wraps.
        final long id = mInvalidateQueue.incrementAndGet();
        Handler handler = new Handler(Looper.getMainLooper());

        // The invalidate always runs on the main thread, whichever thread posted it, because the
        // handler is bound to the main looper.
        handler.post(() -> {
            // check, if its up to date
            if (id == mInvalidateQueue.get() || (mSkips.get() % 100) == 0) {

                ((View) mViewProjectEngine).invalidate();
                mSkips.set(0);
            } else {
                mSkips.incrementAndGet();
            }
        });

    }

    protected void onSetViewport(int width, int height) {
        mEngineEdit.setViewPort(width, height);
    }

    public void resetViewMatrix(boolean keepZoom) {
        mEngineTouch.resetViewMatrix(keepZoom);
    }

    public void resetViewMatrix(boolean keepZoom, boolean emergencyReset) {
        mEngineTouch.resetViewMatrix(keepZoom, emergencyReset);
    }

    public void resetViewMatrix(boolean keepZoom, ObjType objType, Float diffScale) {
        mEngineTouch.resetViewMatrix(keepZoom, objType, diffScale);
    }


    public void setListenerRender(ListenerOnRender listenerOnRender) {
        this.mListenerOnRender = listenerOnRender;
    }


    public void setListenerOnSelectObject(ListenerOnSelectObject listenerOnSelectObject) {
        this.mListenerOnSelectObject = listenerOnSelectObject;
    }

    /**
     * @param filter the filter, not null
     */
    public void enableDnDMode(ISelectionFilter filter) {
        onEnableDnDMode();
        mEngineTouch.setTouchModeDnD(filter);
    }

    public final void disableDnDMode() {
        onDisableDnDMode();
        mEngineTouch.setTouchModeNormal();
    }

    public boolean isDnDModeEnabled() {
        return mEngineTouch.isTouchModeDnD();
    }

    /**
     * @return Returns the selected area. This might not be the real image, it may also be a handler
     */
    public final ObjType getSelArea() {
        return mEngineTouch.getObjSelected();
    }


    protected final ObjType getObjMarked() {
        return mEngineTouch.getObjMarked();
    }

    public void remMark() {
        mEngineTouch.remMark();
    }


    /**
     * @return the active zGroup id
     */
    public final PrjGrpId getCurrentPrjGrpId() {
        return mCurrentPrjGrpId;
    }

    /**
     * Sets the image content at the given finger position to the actual ZGroup
     *
     * @param objFilter the content to set
     * @return true, if it was successful
     */
    public boolean setContent(Object objFilter, ViewDragTargets.DropSection dropSection) {

        if (mListenerOnSettingContent != null) {
            mListenerOnSettingContent.onSettingContentStart(objFilter);
        }

        // The section is null when called through setContent(Object).
        mEngineEdit.setContentSection(dropSection);
        // let the engine do it's work
        if (mEngineEdit.setContent(objFilter, new Vec2f(mEngineTouch.getLastXView(), mEngineTouch.getLastYView()),
                (newContentId, historyAction) -> {
                    dispatchUndoSnapshot(historyAction);
                    onContentSet(newContentId);
                    if (mListenerOnSettingContent != null) {
                        mListenerOnSettingContent.onSettingContentEnd(objFilter);
                    }
                })
        ) {
            return true;
        }

        if (mListenerOnSettingContent != null) {
            mListenerOnSettingContent.onSettingContentEnd(objFilter);
        }
        return false;


    }

    /**
     * Sets the image content at the given finger position to the actual ZGroup
     *
     * @param objFilter the content to set
     * @return true, if it was successful
     */
    public boolean setContent(Object objFilter) {
        // A null drop section is passed to the edit engine.
        return setContent(objFilter, null);

    }

    /**
     * Sets the content into an empty area of the actual ZGroup
     *
     * @param objFilter the content to set
     * @return true, if it was successful
     */
    public boolean setContentIntoEmptyArea(Object objFilter, ISelectionFilter selectionFilter) {
        if (mListenerOnSettingContent != null) {
            mListenerOnSettingContent.onSettingContentStart(objFilter);
        }
        // let the engine do it's work
        if (mEngineEdit.setContent(objFilter, selectionFilter,
                (newContentId, historyAction) -> {
                    dispatchUndoSnapshot(historyAction);
                    onContentSet(newContentId);
                    if (mListenerOnSettingContent != null) {
                        mListenerOnSettingContent.onSettingContentEnd(objFilter);
                    }
                })
        ) {
            return true;
        }
        if (mListenerOnSettingContent != null) {
            mListenerOnSettingContent.onSettingContentEnd(objFilter);
        }
        return false;
    }


    /**
     * Remove the content from the project and create an undo snapshot
     *
     * @param undoable if true, the selection is cleared and the returned id is selected again
     * @return the id of the content object, that is removed, the page id of the affected area or null
     */
    public final String removeContent(boolean undoable) {
        // The returned value is an object id, or the page id of the affected area. Null means
        // nothing was removed, and then no hook, invalidate or snapshot happens.
        String removedType = mEngineEdit.removeContent();

        if (removedType == null) {
            return null;
        }

        onContentRemoved(removedType);
        mEngineRender.invalidate();
        invalidateStoryboardEngine();
        // The undo snapshot is created whether or not undoable is set.
        dispatchUndoSnapshot(HistoryAction.REMOVE_CONTENT);

        if (undoable) {
            clearSelection();
            select(removedType);
        }
        return removedType;
    }


    /**
     * Remove the content from the object
     *
     * @param objectID  the id of the object, to remove
     * @param undoable true, if an undo snapshot is created
     * @return the id of the object, whose content is removed
     */
    protected final String removeContent(String objectID, boolean undoable) {

        // A null id returns before any engine is touched and without a snapshot.
        if (objectID == null) {
            return null;
        }
        mEngineEdit.removeContent(objectID);
        onContentRemoved(objectID);
        mEngineRender.invalidate();
        invalidateStoryboardEngine();
        if (undoable) {
            dispatchUndoSnapshot(HistoryAction.REMOVE_CONTENT);
        }
        return objectID;
    }


    /**
     * Selects an area in this edit engine
     *
     * @param prjGrpId the prjGrpId of the object, the objId belongs to
     * @param objId    the id of the object to select
     */
    public final void select(PrjGrpId prjGrpId, String objId) {
        // Ids the subclass does not report as present are ignored entirely, including the group
        // switch.
        if (!isGroupIdPresent(prjGrpId)) {
            //  can not select something of a prjGrpId,
            // that is not present
            return;
        }
        // Switching to another group clears the selection. Staying on the same group does not.
        gotoPrjGrpId(prjGrpId);
        // A null id only switches the group.
        if (objId == null) {
            return;
        }

        // Order is touch, render, then edit, then the listener, then one repaint.
        mEngineTouch.select(objId);
        mEngineRender.select(objId);
        mEngineEdit.select(objId);

        if (mListenerOnSelectObject != null) {
            mListenerOnSelectObject.onSelectObject(objId);
        }
        postInvalidateView();

    }

    /**
     * Selects an area in this edit engine
     *
     * @param objId the id of the object to select on this current zgroup
     */
    public void select(String objId) {
        select(mCurrentPrjGrpId, objId);
    }

    /**
     * After calling this function, you may get the selected area via getSelArea()
     */
    public final void selectMarkedObj() {
        String id = mEngineTouch.getObjMarkedId();
        // Falls back to the last marked id. If both are null, only the current group is
        // re-checked.
        if (id == null) {
            id = mEngineTouch.getObjMarkedLastId();
        }
        select(mCurrentPrjGrpId, id);
    }

    public final void clearSelection() {
        mEngineTouch.clearSelection();
        mEngineRender.clearSelection();
        mEngineEdit.clearSelection();
        if (mListenerOnSelectObject != null) {
            mListenerOnSelectObject.onClearSelection();
        }
        postInvalidateView();
    }


    /**
     * Removes the actual selected area
     */
    public void delete() {
        // Deletes the selected object first, because the selection is cleared right after.
        mEngineEdit.delete();
        clearSelection();
        mEngineRender.invalidate();
        invalidateStoryboardEngine();

        dispatchUndoSnapshot(HistoryAction.REMOVE_OBJECT);
    }

    /**
     * Sets a callback for the view engine, if the view matrix may change
     *
     * @param listener
     */
    public void setListenerViewMatrix(IProjectTouchEngine.ListenerViewMatrix listener) {
        this.mListenerViewMatrix = listener;
    }


    public void setListenerOnClickObjSel(ListenerOnClickObjSel listener) {
        this.mListenerOnClickObjSel = listener;
    }


    /**
     * @return true, if the z index of the actual selected area may possibly increase
     */
    public boolean changeZUp() {
        // The snapshot is created even when changed is false.
        boolean changed = mEngineEdit.changeZUp();
        postInvalidateView();
        dispatchUndoSnapshot(HistoryAction.Z_UP);
        return changed;
    }

    /**
     * @return true, if the z index of the actual selected area may possibly decrease
     */
    public boolean changeZDown() {
        boolean changed = mEngineEdit.changeZDown();
        postInvalidateView();
        dispatchUndoSnapshot(HistoryAction.Z_DOWN);
        return changed;
    }

    /**
     * @return true, if the z index of the actual selected area may possibly increase
     */
    public boolean canChangeZUp() {
        return mEngineEdit.canChangeZUp();
    }

    /**
     * @return true, if the z index of the actual selected area may possibly decrease
     */
    public boolean canChangeZDown() {
        return mEngineEdit.canChangeZDown();
    }


    /**
     * After modifying the project, create the undo-snapshot
     */
    protected abstract void createUndoSnapshot(HistoryAction action);

    /**
     * @param newAction the action, that was changed
     */
    public final void dispatchUndoSnapshot(HistoryAction newAction) {

        // create a new action for this
        createUndoSnapshot(newAction);

        Runnable command = () -> {
            if (mListenerHistory != null) {
                mListenerHistory.onUndoSnapshot();
            }
        };

        if (Looper.getMainLooper() != Looper.myLooper()) {
            mHandler.post(command);
        } else {
            command.run();
        }
    }

    /**
     * @param listenerHistory
     */
    public void setListenerHistory(ListenerHistory listenerHistory) {
        this.mListenerHistory = listenerHistory;
    }

    /**
     * Sets the padding, the panning engine shall use for the scrolling area
     *
     * @param left   the left padding
     * @param top    the top padding
     * @param right  the right padding
     * @param bottom the bottom padding
     */
    public void setPadding(float left, float top, float right, float bottom) {
        mEngineTouch.setPadding(left, top, right, bottom);
    }

    public float getFullViewportScale(boolean originScale) {
        return mEngineTouch.getFullViewportScale(originScale);
    }

    /**
     * This is a tool to read the image previews from this engine.
     *
     * @return Could be null, if they were not initialized
     */
    public ImagePreviews getImagePreviews() {
        return mImagePreviews;
    }

    /**
     * Removes previews from {@link #getImagePreviews()} which are currently not used in this project.
     */
    public void updateImagePreviews() {
        ImagePreviews previews = getImagePreviews();
        if (previews == null) {
            return;
        }

        List<ImagePreview> loadedURIs = previews.getAllPreviews();

        // Requires ProjectType to be ProjectDocument; otherwise this throws ClassCastException.
        ProjectDocument model = (ProjectDocument) getData();

        for (Group group : model.getGroups()) {
            for (Area area : group.getSortedAreas()) {
                if (area.hasAbstraction(AreaImage.class)) {
                    AreaImage abstraction = area.getAbstraction(AreaImage.class);
                    if (!abstraction.isEmpty()) {
                        // Previews are matched by the String hashCode of the image URI, so two
                        // different URIs with equal hashes count as one.
                        int hash = abstraction.getImage().toString().hashCode();
                        for (ImagePreview preview : loadedURIs) {
                            if (preview.getHashOfURI() == hash) {
                                // Removes only the first matching preview. Breaking right after
                                // the removal keeps the for-each loop from touching the changed
                                // list again. With duplicate hashes, one preview is kept per area.
                                loadedURIs.remove(preview);
                                break;
                            }
                        }
                    }
                }

            }
        }

        // Whatever is left was not matched by any image area and is removed from the previews.
        for (ImagePreview imagePreview : loadedURIs) {
            previews.removePreview(imagePreview);
        }
    }

    public void setListenerOnSetViewport(ListenerOnSetViewport listenerOnSetViewport) {
        this.mListenerOnSetViewport = listenerOnSetViewport;
    }

    protected abstract HistoryAction doUndo();

    public void undo() {
        // The selection is cleared before the history state is restored. The listener is told only
        // when an action was actually undone.
        clearSelection();
        HistoryAction historyAction = doUndo();
        if (historyAction != null && mListenerHistory != null) {
            mListenerHistory.onUndo(historyAction);
        }
    }

    protected abstract HistoryAction doRedo();

    public void redo() {
        // As in undo(): the selection is cleared first, and a null action means no listener call.
        clearSelection();
        HistoryAction historyAction = doRedo();
        if (historyAction != null && mListenerHistory != null) {
            mListenerHistory.onRedo(historyAction);
        }
    }

    public void hideEditTools() {
        mEngineEdit.hideEditTools();
    }


    public void showEditTools() {
        mEngineEdit.showEditTools();
    }


    public void hideSelection() {
        mEngineEdit.hideSelection();
    }


    public void showSelection() {
        mEngineEdit.showSelection();
    }

    /**
     * @return the bounds of the selected image in window coordinates
     */
    public RectF getSelAreaWindowBounds() {
        return mEngineEdit.getBoundsWnd();
    }


    public void setListenerOnPrjOrientationChanged(ListenerOnPrjOrientationChanged listenerOnPrjOrientationChanged) {
        this.mListenerOnPrjOrientationChanged = listenerOnPrjOrientationChanged;
    }

    public abstract void removePrjGrp(PrjGrpId prjGrpId);

    public abstract void movePrjGrp(PrjGrpId srcPrjGrpId, PrjGrpId targetPrjGrpId);


    public void setListenerOnChangeGroupId(ListenerOnChangeGroupId<PrjGrpId> listener) {
        mListenerOnChangeGrpId = listener;
    }

    public void setListenerOnInvalidate(ListenerOnInvalidate<PrjGrpId> listener) {
        mListenerOnInvalidate = listener;
    }

    public void setListenerOnSettingContent(ListenerOnSettingContent listener) {
        mListenerOnSettingContent = listener;
    }

    /**
     * A view set here does not get the viewport listener that getView() attaches.
     */
    public void setView(IViewProjectEngine view) {
        this.mViewProjectEngine = view;
    }

    protected abstract PrjGrpId getGroupIdNext(PrjGrpId prjGrpId, ProjectType data);

    protected abstract PrjGrpId getGroupIdPrev(PrjGrpId prjGrpId, ProjectType data);
}
