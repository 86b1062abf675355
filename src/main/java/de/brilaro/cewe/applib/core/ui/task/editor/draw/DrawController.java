/*
 * Switches the editor between its normal page view and a full-screen freehand drawing mode tied to
 * one target area of the project document. Entering the mode loads or creates a drawing-type area.
 * That area is paired with the target through AREA_SET_ENTANGLED markers. Its strokes are
 * transformed into screen space and shown over a screenshot of the rendered page inside
 * mViewContainer. Leaving the mode bakes the inverse display transform into the strokes, saves
 * them to the project data store, records an undo snapshot and tears the views down. Each
 * direction runs a background task under a non-cancelable progress dialog, and that task blocks on
 * a lock and a wait/notify handshake until its posted UI-thread part has run. The caller must put
 * getView into its layout, and a listener can hear when the mode has been entered or left.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.draw;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.TextStyle;

import de.brilaro.android.core.api.Devices;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.AbsProjectEngineController;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.log.Log;
import de.brilaro.renreria.model.Drawing;
import de.brilaro.renreria.model.PenSettings;
import de.brilaro.renreria.model.Stroke;
import de.brilaro.renreria.ui.DrawingAreas;
import de.brilaro.renreria.ui.DrawingToolbar;
import de.brilaro.renreria.ui.IDrawingArea;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.FlatLock;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Path;

/**
 * Keeps one drawing session at a time: the attached drawing view, its target area and its toolbar
 * live in fields that enableDrawMode fills and disableDrawingMode clears.
 */
public class DrawController {

    /**
     * Fallback pen color for a new drawing when neither the target's HTML text nor the template
     * font supplies one; it is public and mutable, so it can be changed before draw mode starts.
     */
    public static int DefaultForegroundColor = Color.BLACK;
    private final Context mContext;
    private final UIS_Editor mEditor;
    private FutureManager mFutureManager;
    /**
     * Live drawing view, non-null from the moment startDrawMode's UI runnable builds it until the
     * teardown runnable destroys it.
     */
    private IDrawingArea mDrawingArea;
    /**
     * Area the drawing belongs to, set by each enableDrawMode call that gets past its guard;
     * getEntangledDrawingArea, getDrawingAreaOuterMatrix and the setup code dereference it, so
     * they need it non-null.
     */
    private Area mTargetArea;

    /**
     * Host for the drawing view: having a child means a session is attached (the guards in
     * enableDrawMode and disableDrawingMode), while VISIBLE means drawing mode is on
     * (isDrawModeEnabled).
     */
    private LayoutFrame mViewContainer;

    private ListenerDrawController mListener;
    /**
     * Pen, eraser and latest settings found among the strokes when the mode was left, each taken
     * from the last matching stroke.
     */
    private PenSettings mMostRecentPen = null;
    private PenSettings mMostRecentEraser;
    private PenSettings mMostRecentSettings;
    /**
     * View matrix snapshot taken in accquireAreaDrawing; getDrawingAreaOuterMatrix reads it, so an
     * acquisition must happen first.
     */
    private IMatrix mViewMatrix;
    /**
     * Written by the background load in startDrawMode and read by its UI runnable: true when no
     * stored drawing could be read, so a fresh one must be saved before display.
     */
    private boolean mDrawingIsEmpty = true;
    private FlatLock mDrawModeLock = new FlatLock();
    private DrawingToolbar mToolbar;

    /**
     * Container starts hidden and empty, so isDrawModeEnabled is false and enableDrawMode may
     * start a session.
     */
    public DrawController(UIS_Editor editor) {
        mEditor = editor;
        mContext = mEditor.getContext();

        mViewContainer = new LayoutFrame(mContext);
        mViewContainer.setVisibility(View.GONE);

        mFutureManager = mEditor.getController().getFutureManager();

    }

    /**
     * Returns the drawing area entangled with mTargetArea, creating it if none exists, and on
     * every call refits it to its group's BLEED+FULL plane inset and snapshots the engine view
     * matrix. A new area goes into the target's group and subgroup, or with no target into the
     * current project group under the USER subgroup. After the insert, the z-order of the target's
     * entangled areas is restored.
     */
    private AreaDrawing accquireAreaDrawing() {
        AreaDrawing areaDrawing = getEntangledDrawingArea();

        AbsProjectEngineController ctrl = mEditor.getPrjEngineCtrl();

        ProjectDocument doc = (ProjectDocument) mEditor.getProject().getModel().get();

        if (areaDrawing == null) {
            Area newArea;
            if (mTargetArea == null) {
                newArea = doc.addArea((GroupId) ctrl.getCurrentPrjGrpId(), SubGroupId.USER(), AreaType.Drawing);
            } else {
                newArea =
                        doc.addArea(mTargetArea.getParentGroup().getId(), mTargetArea.getParentSubGroup().getId(),
                                AreaType.Drawing);

            }

            // The shared marker value is the target's id; getEntangledDrawingArea matches drawing
            // areas by the ids in the target's own set, so the target's set must hold it too.
            newArea.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).put(mTargetArea.getId());
            mTargetArea.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).put(mTargetArea.getId());

            areaDrawing = newArea.getAbstraction(AreaDrawing.class);

            mEditor.getPrjEngineCtrl().getEngineEdit().restoreZOrderForEntangledAreas(mTargetArea);

        }

        // The drawing area always spans the first plane of its group matching BLEED and FULL,
        // whatever the target's size; for example, an inset of left 10, top 20, right 310, bottom
        // 220 gives left 10, top 20, width 300, height 200.
        RectF insetRect =

                doc.getGroup(areaDrawing.getArea().getParentGroup().getId())
                        .filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.BLEED, PlaneCategory.FULL))
                        .get(0)
                        .getInset()
                        .asRectF();
        ctrl.getViewportInViewCoordinates();
        areaDrawing.setLeft(insetRect.left);
        areaDrawing.setTop(insetRect.top);
        areaDrawing.setWidth(insetRect.width());
        areaDrawing.setHeight(insetRect.height());
        // Taken after enableDrawMode's delayed view reset, so the display transforms built from it
        // match what is on screen.
        mViewMatrix = ctrl.getViewMatrix();

        return areaDrawing;
    }

    /**
     * Returns, as a platform Matrix, the inverse of the engine view matrix after pre-rotating it
     * by the project orientation about the centre of the group's CUT+FULL plane inset.
     */
    protected Matrix getDrawingAreaOuterMatrix(AreaDrawing areaDrawing) {
        final float[] temp = new float[9];
        mViewMatrix.getValues(temp);
        Matrix baseMatrix = new Matrix();
        baseMatrix.setValues(temp);

        UtilWDYPPM.Orientation orientation = mEditor.getPrjEngineCtrl().getProjectOrientation();

        IMatrix c = mEditor.getPrjEngineCtrl().getViewMatrix();
        float[] values = new float[9];

        ProjectDocument doc = (ProjectDocument) mEditor.getProject().getModel().get();

        // Uses the CUT plane here, unlike the BLEED plane used for sizing in accquireAreaDrawing;
        // the centre of this inset is the pivot for the orientation rotation.
        RectF insetRect = doc.getGroup(mTargetArea.getParentGroup().getId())
                .filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.CUT, PlaneCategory.FULL))
                .get(0)
                .getInset()
                .asRectF();

        // adjust rotation
        c.preRotate(orientation.getRotationDegree(), insetRect.centerX(), insetRect.centerY());

        // now get inverse
        c.invert(c);
        // Inverting with itself as the target replaces c in place; its nine values are then moved
        // into the platform Matrix, because the two matrix types are separate classes.
        c.getValues(values);
        baseMatrix.setValues(values);

        return baseMatrix;
    }

    /**
     * Expresses the target transform in display space. With O the result of
     * getDrawingAreaOuterMatrix, A the drawing area's outer matrix and T its transform relative to
     * the target, the product is inv(O)*A*T*inv(A)*O. Calling this acquires the drawing area, so
     * it may create one.
     */
    protected Matrix getDrawingAreaInnerMatrix() {
        AreaDrawing areaDrawing = accquireAreaDrawing();

        Matrix targetTrans = AreaHelper.convertTransform(mTargetArea, areaDrawing.getArea());

        Matrix m1 = new Matrix();
        targetTrans.invert(m1);

        Matrix m2 = AreaHelper.getOuterMatrix(areaDrawing.getArea());
        Matrix m3 = new Matrix();
        m2.invert(m3);

        Matrix m4 = getDrawingAreaOuterMatrix(areaDrawing);
        Matrix m5 = new Matrix();
        m4.invert(m5);

        // Each preConcat multiplies on the right, so the factors appear in the product in the
        // order they are added here.
        Matrix result = new Matrix();
        result.preConcat(m5);
        result.preConcat(m2);
        result.preConcat(targetTrans);
        result.preConcat(m3);
        result.preConcat(m4);
        return result;

    }

    /**
     * Detaches a view tree before it is dropped. Children are shredded depth-first from the last
     * index down, then removed, and focus is moved off them. Click and touch listeners and the
     * background are cleared. It is static and recursive, so it works on any subtree, the toolbar
     * layout included.
     */
    static void shred(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = ((ViewGroup) v);
            for (int i = vg.getChildCount() - 1; i >= 0; --i) {
                final View child = vg.getChildAt(i);
                shred(child);
            }

            // AdapterView rejects removeAllViews with UnsupportedOperationException, so its
            // children are cleared with removeAllViewsInLayout and the adapter view itself takes
            // focus instead.
            if (vg instanceof AdapterView) {
                try {
                    ((AdapterView<?>) vg).setOnItemClickListener(null);
                } catch (Throwable e) {
                    //nop
                }
                vg.removeAllViewsInLayout();
                vg.setFocusableInTouchMode(true);
                vg.setFocusable(true);
                vg.requestFocus();
            } else {
                vg.removeAllViews();
                // A focusable placeholder is added, focused and removed again, pulling focus out
                // of the removed children without leaving a view behind.
                View dummy = new View(vg.getContext());
                dummy.setFocusableInTouchMode(true);
                dummy.setFocusable(true);
                vg.addView(dummy);
                dummy.requestFocus();
                vg.removeAllViews();
            }
        }
        // AdapterView throws on setOnClickListener, hence the guard; other views simply drop their
        // listener.
        try {
            v.setOnClickListener(null);
        } catch (Throwable e) {
            // nop
        }
        v.setOnTouchListener(null);
        v.setBackgroundDrawable(null);
    }

    /**
     * Serialises the drawing to a new random file under drawings/ with a .vec suffix in the
     * project data store. It then looks the path up again and stores its DTId on the area as the
     * drawing reference. A failed write is logged and, in debug builds, thrown. Otherwise the
     * lookup still runs, and only its result decides the return value. Every call makes a new
     * file.
     */
    boolean saveDrawing(AreaDrawing areaDrawing, Drawing drawing) {

        final Path path = Path.create("drawings", UUID.randomUUID().toString() + ".vec");
        final Result res = DS.write(mEditor.getProject().getData(), path, outputStream -> {
            drawing.writeToStream(outputStream);
            return Result.none();
        });

        if (!res.isOk()) {
            res.logErr();
            if (mEditor.getController().isDebug()) {
                throw new RuntimeException(((DSErr) res.getErr()).asException());
            }
        }
        final Result res2 =
                DS.get(mEditor.getProject().getData(), path);

        if (res2.isOk()) {
            areaDrawing.setDrawing(((DTO) res2.get()).get(DTId.class).get());
            return true;
        }
        return false;

    }

    /**
     * Leaves drawing mode and returns at once when no view is attached. Otherwise it acquires the
     * drawing area on the calling thread, lets a background task persist or remove it, and posts
     * the view teardown back to the UI thread. The task waits for that teardown under a
     * non-cancelable progress dialog.
     */
    public void disableDrawingMode() {
        if (mViewContainer.getChildCount() == 0) {
            return;
        }

        // Acquired before the task starts, so the area lookup and the view matrix snapshot run on
        // the calling thread; ad is null only when the task skips the persistence branch.
        AreaDrawing ad = mTargetArea == null || mDrawingArea == null ? null : accquireAreaDrawing();
        final AbsProjectEngineController pec = mEditor.getPrjEngineCtrl();
        // Held by this thread until the unlock after showTask; the task's own lock() call waits
        // for that, so the teardown is not posted before the dialog has been requested.
        final FlatLock lock = new FlatLock();
        lock.tryLock();
        Task setupTask = Task.create(Exec.inLimitedBackground(),
                () -> {

                    if (mTargetArea != null && mDrawingArea != null) {

                        ProjectDocument doc = (ProjectDocument) mEditor.getProject().getModel().get();
                        // An empty drawing leaves nothing behind: the marker and the drawing area
                        // are removed, so the next session starts with a new area.
                        if (mDrawingArea.getCurrentDrawing().isEmpty()) {
                            mTargetArea.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).remove(mTargetArea.getId());
                            doc.removeArea(ad.getArea().getId());
                        } else {

                            // These are the same matrices startDrawMode used on entry (A the
                            // drawing area's outer matrix, T the target transform, O the display
                            // matrix), so the strokes currently hold inv(O)*A*T applied to their
                            // stored form.
                            Matrix m2 = AreaHelper.getOuterMatrix(ad.getArea());
                            Matrix targetTrans = AreaHelper.convertTransform(mTargetArea, m2);


                            // this is the matrix which was previously applied to the drawing for display
                            Matrix m4 = getDrawingAreaOuterMatrix(ad);
                            Matrix m3 = new Matrix();

                            m4.invert(m3);
                            m3.preConcat(m2);
                            m3.preConcat(targetTrans);
                            // bake the inverse of the display transform into the drawing
                            m3.invert(m3);

                            // Example: if inv(O)*A*T scales by 2, its inverse scales by 0.5, so a
                            // stroke shown 100 px long is stored 50 units long again.
                            IMatrix m = AndroidGraphics.getInstance().createMatrix();
                            float[] m3Val = new float[9];
                            m3.getValues(m3Val);
                            m.setValues(m3Val);
                            mDrawingArea.getCurrentDrawing().applyMatrix(m);

                            // this is the matrix which is stored with the area to place the drawing
                            float[] targetTransV = new float[9];
                            targetTrans.getValues(targetTransV);
                            // Values come out in Matrix.getValues order, nine floats row by row.
                            ad.setDrawingMatrix(targetTransV);

                            // save drawing to db
                            if (!saveDrawing(ad, mDrawingArea.getCurrentDrawing())) {
                                // On a failed save the new area is removed from its document, so
                                // no drawing area without a stored drawing stays in the project;
                                // debug builds throw instead.
                                if (mEditor.getController().isDebug()) {
                                    throw new RuntimeException("Saving drawing failed");
                                }
                                ad.getArea().getParentDocument().removeArea(ad.getArea().getId());
                            }


                            // store most recent tool settings
                            for (Stroke s : mDrawingArea.getCurrentDrawing().getStrokes()) {
                                // Strokes are visited in order, so each field ends at the last
                                // matching stroke; for pen P1 then eraser E, the pen is P1, the
                                // eraser is E and the latest settings are E.
                                PenSettings ps = s.pen();

                                if (ps.isEraser()) {
                                    mMostRecentEraser = ps;
                                } else {
                                    mMostRecentPen = ps;
                                }
                                mMostRecentSettings = ps;
                            }
                            // Copies keep the stored settings from sharing objects with the
                            // strokes.
                            if (mMostRecentPen != null) {
                                mMostRecentPen = new PenSettings(mMostRecentPen);
                            }
                            if (mMostRecentEraser != null) {
                                mMostRecentEraser = new PenSettings(mMostRecentEraser);
                            }
                            if (mMostRecentSettings != null) {
                                mMostRecentSettings = new PenSettings(mMostRecentSettings);
                            }
                        }
                        // The snapshot is taken in both branches, after the area has been removed
                        // or saved, so undo sees the final state.
                        mEditor.getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.DRAWING_CHANGED);
                    }

                    // be sure about having the lock

                    try {
                        lock.lock();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The task holds this monitor while posting and releases it only inside
                    // wait(). The runnable needs the same monitor to notify, so the notification
                    // cannot arrive before the wait begins.
                    final Object signal = new Object();
                    // Read on the task thread and captured, so the UI runnable uses this value.
                    final boolean dynamicallyChangeToolbarVisibility = mContext.getResources().getBoolean(R.bool.drawing_mode_change_toolbar_visibility_dynamically);
                    synchronized (signal) {

                        mEditor.getController().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // Clearing the action mode removes the drawing toolbar that
                                    // startDrawMode installed as the action mode view.
                                    mEditor.getActionbarConfigurator().setActionMode((View) null).apply();

                                    if (dynamicallyChangeToolbarVisibility) {
                                        mEditor.getController().getToolBar().setVisibility(View.VISIBLE);
                                    }

                                    // The view is shredded before destroy() and the field is
                                    // cleared, so a later teardown skips it.
                                    if (mDrawingArea != null) {
                                        shred(mDrawingArea.getMainView());
                                        mDrawingArea.destroy();
                                        mDrawingArea = null;
                                    }

                                    shred(mViewContainer);
                                    mViewContainer.removeAllViews();
                                    mViewContainer.setVisibility(View.GONE);
                                    mEditor.showNavigation();
                                    mEditor.getViewToolsBar().show();

                                    pec.invalidate();

                                    // shred master
                                    mViewContainer.addView(new View(mContext));
                                    // Same focus trick as in shred: a focused placeholder takes
                                    // focus and is removed again, leaving the container empty for
                                    // the next session's child-count guard.
                                    mViewContainer.getChildAt(0).setFocusable(true);
                                    mViewContainer.getChildAt(0).setFocusableInTouchMode(true);
                                    mViewContainer.getChildAt(0).requestFocus();
                                    mViewContainer.removeAllViews();
                                    // mToolbar is set by enableDrawMode and cleared only here.
                                    shred(mToolbar.getMainLayout());
                                    mToolbar = null;
                                    if (mListener != null) {
                                        mListener.onDrawModeDisabled();
                                    }
                                    // Releases both orientation locks taken in enableDrawMode.
                                    mEditor.getController().getCEWE().getModule(CWMCustomization.class).getConfiguration().unlockOrientation();
                                    mEditor.getController().unlockOrientation();
                                    // one frame later
                                    mEditor.getController().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Resets and redraws the page view after the container
                                            // has been hidden and emptied.
                                            mEditor.getPrjEngineCtrl().resetViewMatrix(true);
                                            mEditor.getPrjEngineCtrl().invalidate();

                                        }
                                    });
                                    // Editor state switches were blocked in enableDrawMode and are
                                    // allowed again only at the end of the teardown.
                                    mEditor.setStateSwitchAllowed(true);
                                } finally {
                                    // be sure to notify

                                    synchronized (signal) {
                                        signal.notifyAll();
                                    }
                                }

                            }
                        }, 50);

                        try {
                            // Blocks the task, and so keeps the progress dialog up, until the
                            // runnable posted with a 50 ms delay has run.
                            signal.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return Result.none();
                }
        );
        // Shows the task under a dialog the user cannot cancel; the unlock afterwards lets the
        // task continue past its lock() call.
        Dlg.showTask(mContext, Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, setupTask);
        lock.unlock();
    }

    /**
     * Finds the drawing area paired with mTargetArea. For each id in the target's entangled marker
     * set, in iteration order, it scans the sorted areas of the engine's current project group. It
     * skips the target and every area without an AreaDrawing abstraction, and returns the first
     * area whose own set holds that id. It returns null when the target has no such set or nothing
     * matches. mTargetArea must be non-null.
     */
    private AreaDrawing getEntangledDrawingArea() {
        AbsProjectEngineController ctrl = mEditor.getPrjEngineCtrl();
        ProjectDocument doc = (ProjectDocument) mEditor.getProject().getModel().get();
        Markers.MarkerSet<String> markerSet =
                mTargetArea.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED);
        if (markerSet != null) {
            Iterator<String> iterator = markerSet.iterator();
            while (iterator.hasNext()) {
                List<Area> areas =
                        doc.getGroup((GroupId) ctrl.getCurrentPrjGrpId()).getSortedAreas();
                String entangled = iterator.next();
                for (Area area : areas) {
                    if (area == mTargetArea) {
                        continue;
                    }
                    if (!area.hasAbstraction(AreaDrawing.class)) {
                        continue;
                    }
                    if (area.getMarkers()
                            .get(Markers.Namespace.AREA_SET_ENTANGLED)
                            .has(entangled)) {
                        return area.getAbstraction(AreaDrawing.class);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Toggles between Foreground-Mode and Drawing-Mode.
     */
    public void toggleDrawMode() {
        if (isDrawModeEnabled()) {
            disableDrawingMode();
        } else {
            enableDrawMode();
        }
    }

    public void enableDrawMode() {
        enableDrawMode(null);
    }

    /**
     * Does nothing if a drawing view is already attached, or without a target area, as a drawing
     * is always made on one. With a target, the view matrix is reset
     * to it first, and startDrawMode is posted afterwards with a 400 ms delay, so
     * accquireAreaDrawing records the reset matrix.
     */
    public void enableDrawMode(Area targetArea) {
        if (mViewContainer.getChildCount() > 0 || targetArea == null) {
            //already enabled or nothing to draw on - do nothing
            return;
        }

        ((Activity) mEditor.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Touch stays off for both the window and the engine until startDrawMode's UI runnable
        // restores it in its finally block, which also runs on the early return after a failed
        // save.
        mEditor.getPrjEngineCtrl().getEngineTouch().setIgnoreAllEvents(true);
        // These locks are undone by disableDrawingMode's teardown or by the failed-save path in
        // startDrawMode.
        mEditor.setStateSwitchAllowed(false);
        mEditor.getController().lockOrientation();
        mEditor.getController().getCEWE().getModule(CWMCustomization.class).getConfiguration().lockOrientation();
        mTargetArea = targetArea;
        if (targetArea != null) {

            // The toolbar starts with blank settings; startDrawMode then sets pen, eraser and
            // edited pen from the stored strokes or from defaults.
            final PenSettings ps = new PenSettings();
            mToolbar = new DrawingToolbar(mContext, ps, mEditor.getRecentColorController());
            mToolbar.setSettingsViewMinWidth(UIProperties.dipToPix(200f));
            mToolbar.setSettingsClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A view can have only one parent, so the reused settings layout is detached
                    // from any earlier dialog before it becomes this dialog's content.
                    if (mToolbar.getToolSettingsLayout().getParent() != null) {
                        ((ViewGroup) mToolbar.getToolSettingsLayout().getParent())
                                .removeView(mToolbar.getToolSettingsLayout());
                    }


                    Dlg.buildContent(mContext)
                            .setTitle(R.string.button_settings)
                            .setContent(
                                    mToolbar.getToolSettingsLayout())
                            .addButton(TextRes.from(R.string.button_okay),
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(
                                                Dialog attachedTo) {
                                            attachedTo.dismiss();
                                        }

                                    })
                            .create()
                            .show();
                }
            });

            // Selection, tool bar and navigation are cleared or hidden now; disableDrawingMode or
            // the failed-save path shows them again.
            mEditor.getPrjEngineCtrl().clearSelection();
            mEditor.getViewToolsBar().hide();
            mEditor.hideNavigation();
            // Posted to the UI thread, where the view matrix is fitted to the target;
            // startDrawMode then waits 400 ms more before accquireAreaDrawing snapshots that
            // matrix.
            mEditor.getController().post(() -> {
                mEditor.getPrjEngineCtrl().resetViewMatrix(true, targetArea, 50f);
                startDrawMode(400);
            });
        } else {
            startDrawMode(0);
        }
    }

    /**
     * Reads the stored drawing that the entangled area references from the project data store.
     * Parse errors are wrapped in IOException to leave the stream callback, and a failed read is
     * rethrown as a plain Exception. With no entangled area, ad is null and the call also throws,
     * which startDrawMode treats the same as a missing drawing.
     */
    private Drawing loadDrawing() throws Exception {
        final AreaDrawing ad = getEntangledDrawingArea();
        Result result = DS.read(mEditor.getProject().getData(), ad.getDrawing(), is -> {
            Drawing grw = new Drawing();
            try {
                grw.readFromStream(is);
            } catch (Exception e) {
                throw new IOException(e);
            }
            return Result.ok(grw);
        });

        if (!result.isOk()) {
            throw new Exception(((DSErr) result.getErr()).asException());
        }
        return (Drawing) result.get();
    }

    /**
     * Runs the entry sequence on the UI thread after delay ms. A background task loads the drawing
     * and picks the toolbar settings. It then posts the view setup back to the UI thread and waits
     * for it, using the same lock and signal handshake as disableDrawingMode.
     */
    private void startDrawMode(int delay) {
        mEditor.getController().postDelayed(() -> {
            // Taken on the UI thread and released after showTask returns; the task's second lock()
            // call waits until then.
            final FlatLock lock = new FlatLock();
            try {
                lock.lock();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                return;
            }
            Task setupTask = Task.create(Exec.inBackground(),
                    () -> {
                        Drawing drawing;

                        // Any failure, including a target with no drawing area yet, falls back to
                        // an empty drawing flagged for a first save.
                        try {
                            drawing = loadDrawing();
                            mDrawingIsEmpty = false;
                        } catch (Exception e) {
                            Log.d(getClass(),
                                    "can't load drawing of area: "
                                            + (mTargetArea != null ? mTargetArea.getId() : "null"),
                                    e);

                            drawing = new Drawing();
                            mDrawingIsEmpty = true;
                        }

                        PenSettings lastUsed = null;
                        PenSettings lastUsedEraser = null;
                        PenSettings lastUsedPen = null;
                        PenSettings setting = null;
                        // search for last used settings
                        if (!drawing.isEmpty()) {
                            // Each stroke overwrites the slot of its kind, and lastUsed follows
                            // the pen only; for pen P1, eraser E, pen P2 this gives eraser E, pen
                            // P2, and P2 as the pen to edit below.
                            for (Stroke s : drawing.getStrokes()) {
                                PenSettings strokePen = s.pen();
                                if (strokePen.isEraser()) {
                                    lastUsedEraser = new PenSettings(strokePen);
                                } else {
                                    lastUsedPen = new PenSettings(strokePen);
                                }
                                lastUsed = lastUsedPen;
                            }
                        }
                        // without a pen the eraser is dropped, otherwise the last pen gets edited
                        if (lastUsedPen == null) {
                            lastUsedEraser = null;
                        } else {
                            setting = lastUsed;
                        }

                        // an empty drawing never starts with the eraser
                        if (drawing.isEmpty() && setting != null
                                && setting.isEraser()) {
                            setting = lastUsedPen;
                        }

                        // if no previous settings, setup the new defaults
                        if (setting == null) {
                            int colorValue = DefaultForegroundColor;
                            // lastUsedPen is set as well, so the toolbar's pen and edited pen both
                            // start from these defaults as separate copies.
                            setting = lastUsedPen = new PenSettings();
                            setting.setWidth(10f);

                            // Color order: an HTML target uses its first text color unless that is
                            // 0, then DefaultForegroundColor; any other target uses the template
                            // font color when one exists, else DefaultForegroundColor.
                            if (mTargetArea.hasAbstraction(AreaHtml.class)) {
                                HtmlTextEditorPPM editor =
                                        HtmlTextEditorPPM.editHTML(mTargetArea.getAbstraction(AreaHtml.class));

                                int mostUsedColor = editor.getFirstColor();
                                colorValue = mostUsedColor != 0 ? mostUsedColor : colorValue;
                            } else {
                                TextStyle templStyle =
                                        mEditor.getPrjEngineCtrl().getEngineEdit().getTemplateFontConfig();
                                if (templStyle != null) {
                                    colorValue = templStyle.getColor();
                                }
                            }
                            setting.setColor(colorValue);
                        }


                        // Each setting is copied once more, so no toolbar slot shares an object
                        // with the strokes or with another slot.
                        if (lastUsedEraser != null) {
                            mToolbar.setEraser(new PenSettings(lastUsedEraser));
                        }
                        if (lastUsedPen != null) {
                            mToolbar.setPen(new PenSettings(lastUsedPen));
                        }
                        if (setting != null) {
                            mToolbar.setPenToEdit(new PenSettings(setting));
                        }

                        // be sure about having the lock
                        try {
                            lock.lock();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return Result.none();
                        }

                        // Same monitor handshake as in disableDrawingMode; the runnable notifies
                        // in finally, so the task wakes even when setup throws.
                        final Object signal = new Object();

                        final boolean dynamicallyChangeToolbarVisibility = mContext.getResources().getBoolean(R.bool.drawing_mode_change_toolbar_visibility_dynamically);
                        synchronized (signal) {

                            final Drawing drawingToShow = drawing;
                            mEditor.getController().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    try {

                                        // ensure that we get the currently attached AreaDrawing
                                        AreaDrawing entangled = accquireAreaDrawing();


                                        // A freshly created drawing is saved before display so the
                                        // new area has a stored drawing reference; on failure the
                                        // area is removed, the editor state is restored and the
                                        // finally block still re-enables touch.
                                        if (mDrawingIsEmpty) {
                                            if (!saveDrawing(entangled, drawingToShow)) {
                                                if (mEditor.getController().isDebug()) {
                                                    throw new RuntimeException("Saving drawing failed");
                                                }
                                                entangled.getArea().getParentDocument().removeArea(entangled.getArea().getId());
                                                // no view is attached yet, so undo what enableDrawMode changed
                                                mEditor.showNavigation();
                                                mEditor.getViewToolsBar().show();
                                                mEditor.getController().getCEWE().getModule(CWMCustomization.class).getConfiguration().unlockOrientation();
                                                mEditor.getController().unlockOrientation();
                                                mEditor.getPrjEngineCtrl().resetViewMatrix(true);
                                                mEditor.getPrjEngineCtrl().invalidate();
                                                mEditor.setStateSwitchAllowed(true);
                                                return;

                                            }
                                        }

                                        // Areas of the target's group that overlap the target,
                                        // except the drawing area itself, are rendered in high
                                        // resolution for the background screenshot only; the set
                                        // is cleared right after it.
                                        Set<String> areasToHighRes = new TreeSet<>();

                                        // The group's areas are read while holding the document's
                                        // monitor, so other code synchronising on the same
                                        // document waits meanwhile.
                                        synchronized (mTargetArea.getParentDocument()) {
                                            // collect the areas intersecting the target area
                                            for (Area a : mTargetArea.getParentGroup().getSortedAreas()) {
                                                if (a == entangled.getArea()) {
                                                    continue;
                                                }
                                                if (AreaHelper.areasIntersect(a, mTargetArea)) {
                                                    areasToHighRes.add(a.getId());
                                                }
                                            }
                                        }

                                        /*
                                         * This is the outer value, which this area transforms the reference object
                                         */
                                        Matrix m2 = AreaHelper.getOuterMatrix(entangled.getArea());

                                        /*
                                         * This is the inner matrix, which means the matrix which
                                         * transforms the drawing into the areas corresponding draw space.
                                         * notice this does not contain the outer matrix!
                                         */
                                        Matrix targetTrans = AreaHelper.convertTransform(mTargetArea, m2);

                                        // this is the matrix which was previously applied to the drawing for display
                                        Matrix m4 = getDrawingAreaOuterMatrix(entangled);

                                        // Display transform for the strokes is inv(O)*A*T: start
                                        // from inv(O), then multiply by A and T on the right;
                                        // disableDrawingMode applies the inverse of this same
                                        // product before saving.
                                        Matrix m3 = new Matrix();

                                        m4.invert(m3);
                                        m3.preConcat(m2);
                                        m3.preConcat(targetTrans);

                                        IMatrix m = AndroidGraphics.getInstance().createMatrix();
                                        float[] m3Val = new float[9];
                                        m3.getValues(m3Val);
                                        m.setValues(m3Val);
                                        // Modifies drawingToShow in place, so the strokes stay in
                                        // display coordinates for the whole session.
                                        drawingToShow.applyMatrix(m);


                                        if (dynamicallyChangeToolbarVisibility) {
                                            mEditor.getController().getToolBar().setVisibility(View.GONE);
                                        }
                                        // Built only after the transform, so the view starts from
                                        // display-space strokes; the toolbar created in
                                        // enableDrawMode is handed to it.
                                        mDrawingArea =
                                                DrawingAreas.createTextureViewArea(mContext, drawingToShow,
                                                        mToolbar);
                                        mDrawingArea.getMainView().setBackground(mEditor.getContext().getResources().getDrawable(R.drawable.default_structured_background));
                                        mDrawingArea.setSmoothAll(true);

                                        View contentView = mDrawingArea.getMainView();
                                        // FILL gravity and MATCH_PARENT sizes make the drawing
                                        // view cover the whole container.
                                        mViewContainer.setGravity(Gravity.FILL);

                                        mViewContainer.setVisibility(View.VISIBLE);
                                        mViewContainer.addView(contentView, new ActionBar.LayoutParams(
                                                ActionBar.LayoutParams.MATCH_PARENT,
                                                ActionBar.LayoutParams.MATCH_PARENT));

                                        Set<String> areasToDraw = new TreeSet<>();
                                        Set<String> areasToDrawTo = new TreeSet<>();

                                        areasToDraw.add(entangled.getArea().getId());
                                        areasToDrawTo.add(mTargetArea.getId());
                                        mEditor.getPrjEngineCtrl().getEngineRender().updateEntangledAreas(mTargetArea.getId());
                                        mEditor.getPrjEngineCtrl().getEngineRender().setElementsToDrawInHighRes(areasToHighRes);
                                        IBitmap screenshot = mEditor.createScreenshotFromEngine(areasToDraw, areasToDrawTo);
                                        mEditor.getPrjEngineCtrl().getEngineRender().setElementsToDrawInHighRes(null);
                                        AndroidBitmap androidBitmap = (AndroidBitmap) screenshot;
                                        Bitmap newBg = Bitmap.createBitmap(androidBitmap.getWidth(), androidBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(newBg);
                                        Paint paint = new Paint();
                                        paint.setAntiAlias(false);
                                        paint.setFilterBitmap(false);
                                        // The copy is shifted 1 px left and 2 px up, and the
                                        // second draw puts the screenshot's top two rows into the
                                        // two bottom rows that the shift left empty; the rightmost
                                        // column stays transparent. For an 800-px-high screenshot
                                        // the second draw starts at y = 798. Anti-aliasing and
                                        // filtering are off so pixels copy one to one.
                                        canvas.drawBitmap(androidBitmap.getDelegate(), -1, -2, paint);
                                        canvas.drawBitmap(androidBitmap.getDelegate(), -1, androidBitmap.getHeight() - 2, paint);
                                        mDrawingArea.setBackgroundBitmap(newBg);
                                        if (dynamicallyChangeToolbarVisibility) {
                                            mEditor.getController().getToolBar().setVisibility(View.GONE);
                                            mToolbar.getMainLayout().setBackgroundDrawable(mEditor.getController().getContext().getResources().getDrawable(R.drawable.action_bar_background));
                                        }
                                        // The toolbar layout becomes the action mode view; ending
                                        // the action mode calls disableDrawingMode and restores
                                        // the editor's side buttons.
                                        mEditor.getActionbarConfigurator().setActionMode(mToolbar.getMainLayout());
                                        mEditor.getActionbarConfigurator().setListenerOnDestroyActionMode(mode -> {
                                            disableDrawingMode();
                                            mEditor.getPrjEngineCtrl().getEngineEdit().enableSideButtons();
                                            mEditor.getPrjEngineCtrl().invalidate();
                                        });
                                        mEditor.getActionbarConfigurator().apply();

                                        // The listener hears about entry only on this success
                                        // path; the failed-save return skips it.
                                        if (mListener != null) {
                                            mListener.onDrawModeEnabled();
                                        }

                                    } finally {


                                        // Notification comes first, then touch is restored for the
                                        // window and the engine; both happen on success, early
                                        // return or exception.
                                        synchronized (signal) {
                                            signal.notifyAll();
                                        }
                                        ((Activity) mEditor.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                        mEditor.getPrjEngineCtrl().getEngineTouch().setIgnoreAllEvents(false);
                                    }

                                }
                            }, 50);

                            try {
                                // Keeps the task, and so the progress dialog, alive until the view
                                // setup has run on the UI thread.
                                signal.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        return Result.none();
                    });

            Dlg.showTask(mContext, Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE,
                    setupTask);
            // Releasing after showTask lets the task continue past its second lock() call.
            lock.unlock();
        }, delay);
    }

    /**
     * True only while the drawing view is shown: startDrawMode's setup makes the container
     * VISIBLE, and the teardown in disableDrawingMode makes it GONE.
     */
    public boolean isDrawModeEnabled() {
        return mViewContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * The caller must add this container to its layout; it is the same object for the controller's
     * whole life.
     */
    public View getView() {
        return mViewContainer;
    }

    public void setListener(ListenerDrawController listener) {
        mListener = listener;
    }

    /**
     * Both callbacks are called from the posted setup and teardown runnables.
     */
    public interface ListenerDrawController {

        void onDrawModeDisabled();

        void onDrawModeEnabled();
    }

    /**
     * Returns false on devices reported as affected by BROKEN_DRAWING_LIFECYCLE; it is static, so
     * it can be checked before any controller exists.
     */
    public static boolean isDrawingSupported() {
        return !Devices.Bug.BROKEN_DRAWING_LIFECYCLE.isAffected();
    }


}
