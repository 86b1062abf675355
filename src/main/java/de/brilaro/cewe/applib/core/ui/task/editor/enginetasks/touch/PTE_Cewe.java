package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.android.core.touch.GDZoomTranslateRotate;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.OutsideToolLocation;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.UtilInnerMatrix;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.SubGroupCategory;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.lang.Predicate;
import de.brilaro.core.lang.RefFloat;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.UtilMath;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidMatrix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * Touch engine of the project editor: view matrix gestures, selecting and marking areas and the area tools
 * (move, rotate, scale, inner matrix, content swap).
 */
public class PTE_Cewe extends AbsEngineTask implements IProjectTouchEngine<Area, GroupId> {

    /**
     * Public switch for other classes to read; no code in this class reads it.
     */
    public static final boolean ENABLE_SCALE_TOOLS_ON_THE_OUTSIDE = true;

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_LOG_ROTATION = false;
    /**
     * Distance in dip the finger must leave the scale diagonal before a corner drag turns into
     * rotation; the constructor converts it to px as mMinDistToStartRot.
     */
    private static final float MIN_DIST_TO_START_ROTATION_DIP = 5.5f;
    /**
     * Used on up with TIME_IGNORE_LAST_MOVES to choose the move sample to replay: the newest
     * sample more than this distance from the up point, measured directly in view coordinates, or
     * more than 150 ms old.
     */
    private static final long DISTANCE_IGNORE_LAST_MOVES_DIP = 10;
    /**
     * snapEveryAngle pulls a rotation onto the nearest multiple of this when it is within the
     * tolerance below, so 88.5 becomes 90.
     */
    private static final float ROTATION_SNAPPING_DEGREE = 90;
    private static final float ROTATION_TOLERANCE_TO_SNAP_DEGREE = 3;
    /**
     * Converted to px in the constructor; snapToCustomLines divides it by the view scale to get
     * the snap range in view units.
     */
    private static final float SNAPPING_DISTANCE_DIP = 6.0f;
    private static final long TIME_IGNORE_LAST_MOVES = 150;

    /**
     * Currently active tool.
     */
    protected ToolMode mToolMode = ToolMode.NONE;
    /**
     * Tool determined while handling a down event.
     */
    protected ToolMode mNextToolMode;
    /**
     * True while the active tool or the view is being edited.
     */
    private boolean mIsInToolEditMode;

    /**
     * Used for entangled-area lookups and for checking whether an area has issues that show an
     * info badge.
     */
    protected final AreaHelper mAreaHelper;

    /**
     * Drives the view matrix; onMatrixChanged copies its result into mViewMatrix and the
     * listeners.
     */
    protected GDZoomTranslateRotate mGDviewMatrix;
    /**
     * Drives the selected area's inner matrix; events reach it after being mapped into the area's
     * coordinates in onTouchDefault.
     */
    private GDZoomTranslateRotate mGDinnerMatrix;

    /**
     * Finger position at down, in view coordinates; move and rotate deltas are measured from here,
     * and a corner drag that turns into rotation resets it to the current point.
     */
    protected float mTouchDownXView;
    protected float mTouchDownYView;

    /**
     * Last touch position of either touch path, given out by getLastXView/getLastYView.
     */
    private float mLastXView;
    private float mLastYView;

    /**
     * Ring buffer of move samples since the last down. mLastMovesIdxEnd is the next write slot,
     * and mLastMovesLooping tells that it wrapped, so entries from that slot to the end are the
     * older samples.
     */
    private final LastMove[] mLastMoves = new LastMove[1000];
    private int mLastMovesIdxEnd;
    private boolean mLastMovesLooping;

    /**
     * Region of the down that hit no area; a click left or right of the project fires only if the
     * up lands in the same region.
     */
    private TouchLoc mTouchDownLoc = TouchLoc.NONE;

    private Area mObjSelected;
    /**
     * Cached pixel size of the selected image, set back to null whenever the selection changes and
     * filled lazily by getObjSelImgSize.
     */
    private Dimension mObjSelectedImageSize;
    /**
     * Paddings in px, 8 dip by default, kept free around the project when it is fitted into the
     * viewport.
     */
    private float mPaddingTop;
    private float mPaddingBottom;
    private float mPaddingRight;
    private float mPaddingLeft;

    /**
     * True once the whole project was centered by setMinMaxZoomAndCenterView; a user view gesture
     * or a zoom onto a rect clears it.
     */
    private boolean mIsViewFullscreen = false;

    /**
     * Offset in px of the outside tools from the area edge; divided by the view scale wherever it
     * is used in view units.
     */
    private final int mOutsideToolOffset;
    /**
     * Side on which the move and rotate handles sit, recomputed by relocateToolsIfNeeded and read
     * by containsToolOutside for hit tests.
     */
    private OutsideToolLocation mToolLocMove = OutsideToolLocation.RIGHT;
    private OutsideToolLocation mToolLocRotate = OutsideToolLocation.BOTTOM;
    /**
     * Viewport rect in px that relocateToolsIfNeeded keeps the outside tools off where it can.
     */
    private RectF mRectToAvoidPlacingTools;

    /**
     * Extra hit margin (10 dip in px) added around each tool, so the hit square is larger than the
     * drawn tool.
     */
    final float mToolRadiusHitPadding;

    final float mToolRadius;

    private final int mMinDistToStartRot;

    private final int mSnapDistance;

    /**
     * Square of the scaled touch slop in px; checkIfEditMode compares against it so no square root
     * is needed.
     */
    private int mTouchSlopSquare;

    /**
     * Geometry of the selected area captured when a move or scale starts; each new position or
     * size is this start value plus the total finger delta, not a running sum.
     */
    private float mLastObjSelLeft;
    private float mLastObjSelTop;
    private float mLastObjSelWidth;
    private float mLastObjSelHeight;

    /**
     * Inner matrix values of the selected area at scale start; setNewSize scales or shifts a copy
     * of them for each move.
     */
    private final float[] mLastObjSelInnerMatrixValues = new float[9];

    /**
     * Rotation of the area when rotate editing began; each move reports this plus the angle swept
     * since the down point.
     */
    private float mLastRotation;
    /**
     * Line from the area center to the corner down point; during a corner drag the finger's
     * distance from it decides between scaling and rotating.
     */
    private Vec2f mTouchDownDiagP1;
    private Vec2f mTouchDownDiagP2;
    /**
     * Pivot of a rotation, the area center in view coordinates.
     */
    private float mTouchDownPivotX;
    private float mTouchDownPivotY;
    /**
     * True when the down point lies lower-right or upper-left of the pivot; it flips the sign of
     * the measured angle in the rotate step.
     */
    private boolean mInvertRotation;

    /**
     * Position of the hit scale handle in area coordinates, not of the finger, so scale deltas
     * start from the handle itself.
     */
    private float mTouchDownXObj;
    private float mTouchDownYObj;

    /**
     * System long-press timeout in ms; checkSwapContent waits this long before starting a content
     * swap.
     */
    private final long mTimeLongPress;

    private final SnapController mSnapController;


    /**
     * Area types a plain tap can pick; other types are ignored by pickAreaOnTop.
     */
    private SelectionFilterArea mFilterDefaultPick = new SelectionFilterArea(AreaType.Image, AreaType.Html,
            AreaType.HtmlWithAddress, AreaType.SVG);
    /**
     * Filter used while dragging: set by setTouchModeDnD, or replaced on down inside the selected
     * area's content by a filter for that area's type, which the swap search in onTouchDefault
     * uses.
     */
    private ISelectionFilter mFilterDnD;

    /**
     * Listener fields. Most are called without a null check, so the touch engine, tools, view
     * matrix and plane-mark listeners have to be set before events arrive; the tool-mode,
     * fullscreen, tool-location and editing listeners are checked, and the snapping listener only
     * at up.
     */
    protected ListenerTouchEngine mListenerTouchEngine;
    private IProjectTouchEngine.ListenerViewMatrix mListenerViewMatrix;
    protected ListenerOnMarkPlane mListenerOnMarkPlane;
    private ListenerTools mListenerTools;
    private ListenerSnapping mListenerSnapping;
    private ListenerOnToolModeChanged mListenerOnToolModeChanged;
    private ListenerOnFullscreenChanged mListenerOnFullscreenChanged;


    /**
     * Turns the outside rotate handle on or off; when it is off, a corner drag far from the
     * diagonal turns into rotation instead.
     */
    private boolean mOutsideToolRotateEnabled = true;

    private UtilInnerMatrix mUtilInnerMatrix = new UtilInnerMatrix();

    /**
     * Area center used as the fixed point of the diagonal line in the corner border-snapping
     * methods.
     */
    private float mTouchDownSnappingX;
    private float mTouchDownSnappingY;

    /**
     * Copy of the last down event, recycled on the next down; the custom view tool replays it to
     * start a view pan from the original point.
     */
    private MotionEvent mTouchDownMotionEvent;

    /**
     * Area currently highlighted: the one under the finger after down, or the swap target while
     * dragging content.
     */
    private Area mObjMarked;

    /**
     * Area that was marked before the current one, kept for getObjMarkedLastId.
     */
    private Area mObjMarkedLast;

    /**
     * Delayed decisions posted at down and removed on up, so neither can fire after the finger
     * lifts.
     */
    private Runnable mRunCheckSwap;
    private Runnable mRunCheckScale;

    /**
     * Swap area captured when the long-press check was posted; the swap starts only if the same
     * area is still the swap area when the check runs.
     */
    private Area mAreaSwapSource;

    /**
     * Delay in ms before checkScale re-tests the scale handles.
     */
    private long mScaleTimeThreshold = 100;
    /**
     * A scale starts only after the finger has moved more than this many px from mScaleStartPoint.
     */
    private float mScaleMoveThreshold = 5; // overwritten with the scaled touch slop in the constructor

    /**
     * Only areas whose subgroup has the EDITABLE category can be picked at all.
     */
    private Predicate<SubGroupId> mSubGroupFilter = subGroupId -> subGroupId.getCategories()
            .contains(SubGroupCategory.EDITABLE);

    /**
     * First area picked in a drag-and-drop gesture; used with later picks to check whether a swap
     * is forbidden, and cleared on each default touch and on drop.
     */
    private Area mObjSelectedOnDnDStart;

    /**
     * Number of border snaps in the current gesture; reset on down and when a move leaves all
     * borders, reported through onSnappedBorder at up.
     */
    private int mSnapBorderCounter;

    /**
     * When true, onTouch reports the event as handled whatever the handlers return.
     */
    private boolean mOnTouchReturnsTrue = true;

    /**
     * Shared scratch buffers. Several methods return mTmpPointValues itself, so a caller has to
     * read the result before the next conversion; mTmpRectF also carries the tool hit square
     * between the hit-test helpers.
     */
    private final RectF mTmpRectF = new RectF();
    private final RectF mTmpRectF2 = new RectF();
    private float[] mTmpPointValues = new float[2];
    private final float[] mTmpRectValues1 = new float[8];
    private final float[] mTmpRectValues2 = new float[8];

    /**
     * Maps view coordinates into the selected or marked area; it has to be rebuilt (translate,
     * then rotate) before each convertViewToObjSel call.
     */
    private final IMatrix mInvertedObjSelMatrix;
    private final IMatrix mTmpMatrix1;
    private final IMatrix mTmpMatrix2;

    /**
     * Counter rather than flag, so nested ignore requests need the same number of releases before
     * events flow again.
     */
    private AtomicInteger mIgnoreAllEvents = new AtomicInteger(0);

    /**
     * Finger position at the scale-handle down; the first move beyond the threshold from it starts
     * the scale.
     */
    private Vec2f mScaleStartPoint = new Vec2f(0f, 0f);

    protected ImagePreviewsCallbacks mImagePreviewsCallbacks;

    private ListenerOnChangedLocTool mListenerOnChangedLocTool;

    private ListenerOnEditingMode mOnEditingMode;

    private boolean mEnabledSnappingBorders = true;

    /**
     * Callbacks through which every tool result leaves the engine; ids are area ids, and positions
     * and sizes are in view coordinates.
     */
    public interface ListenerTools {
        void onSwapInnerMatrixPreviewStart(String objSelectedId, String markedId);

        void onSwapInnerMatrixPreviewEnd(String objSelectedId, String markedId);

        void onSwapLongPressStart(String id);

        void onSwapLongPressEnd();

        void onSwapInnerMatrixDoIt(String objSelectedId, String markedId);

        void onSwapInnerMatrixNotPossible(String id);

        void onRotateStart(String id);

        void onRotateSet(String id, float rotation);

        void onRotateEnd(String id);

        void onMoveStart(String id);

        void onMoveSet(String id, float left, float top);

        void onMoveEnd(String id);

        void onAreaInfo(String selectedAreaId);

        void onScaleStart(String id);

        /**
         * values holds the nine inner matrix values after scaling, and the array is reused on the
         * next call.
         */
        void onScale(String id, float width, float height, float left, float top, float[] values);

        void onScaleEnd(String id);

        void onInnerMatrixStart(String id);

        void onInnerMatrixSet(String id, float[] values);

        /**
         * wasMultitouch tells whether a second pointer took part since the down.
         */
        void onInnerMatrixEnd(String id, boolean wasMultitouch);
    }

    public interface ListenerOnFullscreenChanged {
        /**
         * Called only when the fullscreen state actually flips.
         */
        void onFullscreenChanged(boolean isNowFullscreen);
    }

    public interface ListenerOnMarkPlane {
        void onMarkPlane(Plane plane);

        void onClearPlaneMark();
    }

    public interface ListenerOnToolModeChanged {
        void onToolModeChanged(ToolMode mode);
    }

    /**
     * onSnapBorder fires for each snap during a gesture; onSnappedBorder fires once at up with the
     * count when at least one happened.
     */
    public interface ListenerSnapping {
        void onSnapBorder();

        void onSnappedBorder(int snapCount);
    }

    public interface ListenerOnClick {

        void onClick(GroupId groupId);
    }

    /**
     * Notified only when the editing state changes, not on every set.
     */
    public interface ListenerOnEditingMode {

        void setEditingMode(boolean isEditingMode);
    }

    /**
     * Notified only when relocateToolsIfNeeded moves a tool to another side.
     */
    public interface ListenerOnChangedLocTool {

        void onChangeToolLocMove(OutsideToolLocation toolLocMove);

        void onChangeToolLocRotate(OutsideToolLocation toolLocRotate);
    }

    /**
     * One recorded move sample in view coordinates with its uptime in ms.
     */
    private class LastMove {
        final float x;
        final float y;
        final long time;

        public LastMove(float x, float y, long time) {
            super();
            this.x = x;
            this.y = y;
            this.time = time;
        }
    }

    /**
     * Where a down landed when it hit no area; LEFT_OF_PRJ and RIGHT_OF_PRJ are outside the cut
     * rect along the project's long axis.
     */
    private enum TouchLoc {
        NONE, LEFT_OF_PRJ, RIGHT_OF_PRJ, PRJ
    }

    /**
     * DEFAULT runs the tool logic, DRAG_AND_DROP only marks drop targets.
     */
    private enum TouchMode {
        DEFAULT, DRAG_AND_DROP
    }

    private TouchMode mTouchMode = TouchMode.DEFAULT;

    /**
     * Scratch matrices come from the graphics backend; dip constants become px and the touch slop
     * and long-press timeout are read from ViewConfiguration. mAreaInfos is created before the
     * detectors because down handling queries it.
     */
    public PTE_Cewe(Context ctx, IGraphics g, int outsideToolOffset, float toolSizeTouched, AreaHelper areaHelper,
                    SnapController snapController, ImagePreviewsCallbacks imagePreviewsCallbacks) {
        super(g);

        mImagePreviewsCallbacks = imagePreviewsCallbacks;
        mInvertedObjSelMatrix = mGraphics.createMatrix();
        mTmpMatrix1 = mGraphics.createMatrix();
        mTmpMatrix2 = mGraphics.createMatrix();

        mAreaHelper = areaHelper;
        mPaddingTop = mPaddingBottom = mPaddingRight = mPaddingLeft = UIProperties.dipToSubPix(8);
        mOutsideToolOffset = outsideToolOffset;
        mToolRadiusHitPadding = UIProperties.dipToSubPix(10);
        mToolRadius = toolSizeTouched;
        mMinDistToStartRot = UIProperties.dipToPix(MIN_DIST_TO_START_ROTATION_DIP);
        mSnapDistance = UIProperties.dipToPix(SNAPPING_DISTANCE_DIP);

        ViewConfiguration vc = ViewConfiguration.get(ctx);
        mTouchSlopSquare = vc.getScaledTouchSlop() * vc.getScaledTouchSlop();
        mScaleMoveThreshold = vc.getScaledTouchSlop();
        mTimeLongPress = ViewConfiguration.getLongPressTimeout();
        mSnapController = snapController;

        mAreaInfos = new AreaInfosTouch(this);

        initGestureDetector(ctx);
    }

    /**
     * Only changes later hit tests and relocation; a rotate tool that is already active is not
     * stopped.
     */
    public void setOutsideToolRotateEnabled(boolean mOutsideToolRotateEnabled) {
        this.mOutsideToolRotateEnabled = mOutsideToolRotateEnabled;
    }

    /**
     * Restricts the usable tools; the first call creates the filter.
     */
    public final void addAllowedToolMode(ToolMode toolMode) {
        // Tools are matched by TMType, so allowing ANY_AREA_INFO for one id allows info badges of
        // every id.
        if (mAllowedToolsFilter == null) {
            mAllowedToolsFilter = new HashSet<>();
        }
        mAllowedToolsFilter.add(toolMode.type);
    }

    /**
     * Reverses the effect of addAllowedToolMode() => At the end all restrictions of the allowed ToolModes are gone.
     */
    public final void clearAllowedToolModeList() {
        // Leaves the filter null, which isToolModeAllowed and hasToolModeFilter both treat as no
        // restriction.
        mAllowedToolsFilter = null;
    }

    /**
     * Null or empty means every tool is allowed; once it has entries, onTouchDown stops marking or
     * selecting other areas.
     */
    private HashSet<ToolMode.TMType> mAllowedToolsFilter;
    // ************************************************************************
    // GDListener
    // *************************************************************************

    private void initGestureDetector(Context ctx) {
        mGDviewMatrix = new GDZoomTranslateRotate(ctx);

        mGDviewMatrix.setOnGestureListener(new GDZoomTranslateRotate.GDListener() {

            @Override
            public void onInteractionStart(boolean userInitiated) {
                // The view listener hears about every start, also programmatic ones; a
                // programmatic start during content swap then leaves the swap untouched.
                mListenerViewMatrix.onViewMatrixStart();

                if (mToolMode == ToolMode.SEL_AREA_SWAP_CONTENT && !userInitiated) {
                    return;
                }
                setIsEditing(true);
                if (mToolMode == ToolMode.VIEW_VIEW) {
                    return;
                }
                // A user pan or zoom ends any area tool, drops the mark and leaves fullscreen,
                // because the view no longer shows the fitted project.
                setToolMode(ToolMode.VIEW_VIEW);
                if (mObjMarked != null) {
                    mListenerTouchEngine.onRemMark(mObjMarked.getId());
                    mObjMarkedLast = mObjMarked;
                    mObjMarked = null;
                }
                if (mIsViewFullscreen) {
                    setIsViewFullscreen(false);
                }
            }

            @Override
            public void onInteractionEnd(boolean userInitiated) {
                // Only programmatic ends reset the mode here; after a user gesture the up handling
                // ends VIEW_VIEW through onTouchUpTool.
                mListenerViewMatrix.onViewMatrixEnd();
                if (userInitiated) {
                    return;
                }
                if (mToolMode == ToolMode.VIEW_VIEW) {
                    setToolMode(ToolMode.NONE);
                }
                if (mToolMode == ToolMode.SEL_AREA_SWAP_CONTENT) {
                    return;
                }
                setIsEditing(false);
            }

            @Override
            public void onMatrixChanged(Matrix matrix, boolean userInitiated) {
                // The view matrix is created lazily on the first change and then reused; the base
                // is updated before the listener and the hook see it.
                matrix.getValues(mTmpMatrixValuesA);
                if (mViewMatrix == null) {
                    mViewMatrix = mGraphics.createMatrix();
                }
                mViewMatrix.setValues(mTmpMatrixValuesA);
                setViewMatrix(mViewMatrix);

                mListenerViewMatrix.onViewMatrixChanged(mViewMatrix);

                onViewMatrixChangedByGD(mViewMatrix);
            }


        });
        // Panning with one or two fingers and two-finger zoom; the view never rotates by gesture.
        GDZoomTranslateRotate.GDOptions opts = new GDZoomTranslateRotate.GDOptions();
        opts.panMatrixWith1Pointer = true;
        opts.panMatrixWith2Pointers = true;

        opts.zoomMatrixWith2Pointers = true;

        opts.rotateMatrixWith2Pointers = false;

        mGDviewMatrix.setGestureOptions(opts);

        mGDinnerMatrix = new GDZoomTranslateRotate(ctx);

        // Content can be zoomed up to 20 times inside its area.
        mGDinnerMatrix.setMaxScale(20f);
        mGDinnerMatrix.setOnGestureListener(new GDZoomTranslateRotate.GDListener() {

            @Override
            public void onInteractionStart(boolean userInitiated) {
                // Needs a selected area; the first inner gesture switches the tool to
                // SEL_AREA_INNER_MATRIX.
                mListenerTools.onInnerMatrixStart(mObjSelected.getId());
                setToolMode(ToolMode.SEL_AREA_INNER_MATRIX);
            }

            @Override
            public void onMatrixChanged(Matrix matrix, boolean userInitiated) {
                ((AndroidMatrix) mTmpMatrix1).set(matrix);
                // For image areas fitMatrix constrains the gesture matrix to the area size and the
                // image's pixel size; getObjSelImgSize may block to load that size.
                if (mObjSelected.hasAbstraction(AreaImage.class)) {
                    mUtilInnerMatrix.fitMatrix(mTmpMatrix1, mObjSelected.getWidth(), mObjSelected.getHeight(),
                            getObjSelImgSize());
                }
                mTmpMatrix1.getValues(mTmpMatrixValuesA);
                setIsEditing(true);
                mListenerTools.onInnerMatrixSet(mObjSelected.getId(), mTmpMatrixValuesA);
            }

            @Override
            public void onInteractionEnd(boolean userInitiated) {
                mListenerTools.onInnerMatrixEnd(mObjSelected.getId(), mGDinnerMatrix.isMultiTouchSinceTouchDown());
            }
        });

        // Unlike the view detector, two-finger pan, zoom and rotate here must first pass the slop.
        GDZoomTranslateRotate.GDOptions gdOpts = new GDZoomTranslateRotate.GDOptions();
        gdOpts.panMatrixWith1Pointer = true;
        gdOpts.panMatrixWith2Pointers = true;
        gdOpts.zoomMatrixWith2Pointers = true;
        gdOpts.scaleCheckSlop2Pointer = true;
        gdOpts.panCheckSlop2Pointer = true;
        gdOpts.rotateCheckSlop2Pointer = true;

        mGDinnerMatrix.setGestureOptions(gdOpts);

    }

    /**
     * Leaves only one-finger panning; two-finger zoom and pan stop until initGestureDetector runs
     * again.
     */
    public void disallowViewMatrixGestures() {
        GDZoomTranslateRotate.GDOptions gdOpts = new GDZoomTranslateRotate.GDOptions();
        gdOpts.panMatrixWith1Pointer = true;
        gdOpts.panMatrixWith2Pointers = false;
        gdOpts.zoomMatrixWith2Pointers = false;
        gdOpts.rotateMatrixWith2Pointers = false;
        mGDviewMatrix.setGestureOptions(gdOpts);
    }

    /**
     * Seeds the detector with the given matrix so the next gesture continues from it, then applies
     * and announces it; onViewMatrixChangedByGD is not called on this path.
     */
    protected void dispatchViewMatrix(IMatrix viewMatrixToSet) {
        viewMatrixToSet.getValues(mTmpMatrixValuesA);
        Matrix andMatrix = new Matrix();
        andMatrix.setValues(mTmpMatrixValuesA);
        mGDviewMatrix.setCurrentMatrix(andMatrix);
        setViewMatrix(viewMatrixToSet);
        mListenerViewMatrix.onViewMatrixChanged(viewMatrixToSet);
    }

    private boolean hasToolModeFilter() {
        return mAllowedToolsFilter != null && !mAllowedToolsFilter.isEmpty();
    }


    @Override
    public void setListenerTouchEngine(ListenerTouchEngine listenerTouchEngine) {
        mListenerTouchEngine = listenerTouchEngine;
    }

    public void setOnTouchReturnsTrue(boolean onTouchReturnsTrue) {
        mOnTouchReturnsTrue = onTouchReturnsTrue;
    }

    @Override
    public boolean onTouch(MotionEvent me) {
        if (mIgnoreAllEvents.get() > 0) {
            return false;
        }

        long pfrmnceStrt = PerfCtr.startMeasure();
        boolean responder = mOnTouchReturnsTrue;
        try {
            switch (mTouchMode) {
                case DRAG_AND_DROP:
                    responder = onTouchDnD(me) || responder;
                    break;
                case DEFAULT:
                default:
                    responder = onTouchDefault(me) || responder;
                    break;
            }
            return responder;
        } finally {
            PerfCtr.stopMeasure("PTE_Cewe::onTouch", pfrmnceStrt);
        }
    }

    public boolean isIgnoringAllEvent() {
        return mIgnoreAllEvents.get() > 0;
    }

    /**
     * Each true must be matched by a false; two ignores followed by one release still drop every
     * event.
     */
    public void setIgnoreAllEvents(boolean ignore) {
        if (ignore) {
            mIgnoreAllEvents.incrementAndGet();
        } else {
            mIgnoreAllEvents.decrementAndGet();
        }
    }

    /**
     * Handles one event of the default mode: records down and move data, routes the event to the
     * view or inner detector or to swap marking, and finishes the gesture on up or cancel. Returns
     * true while a tool is active or when the mark or selection changed.
     */
    protected boolean onTouchDefault(MotionEvent me) {
        // Snapshots taken so the return value can tell whether this event changed selection or
        // mark.
        Area objSelectedOld = mObjSelected;
        Area objMarkedOld = mObjMarked;
        mObjSelectedOnDnDStart = null;

        float xRawWindow = me.getX();
        float yRawWindow = me.getY();
        float[] xyViewValues = mTmpPointValues;
        xyViewValues[0] = xRawWindow;
        xyViewValues[1] = yRawWindow;
        // Converted in place in the shared buffer; x and y are copied out before anything else
        // writes to it.
        convertRotWindowToView(xyViewValues);
        float x = xyViewValues[0];
        float y = xyViewValues[1];
        // getAction keeps the pointer index bits, so events of secondary pointers match none of
        // the cases below and only reach the detectors.
        int action = me.getAction();
        mLastXView = x;
        mLastYView = y;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mTouchDownMotionEvent != null) {
                    mTouchDownMotionEvent.recycle();
                }
                // Stored as a copy because the system reuses MotionEvent objects after dispatch.
                this.mTouchDownMotionEvent = MotionEvent.obtain(me);
                mLastMovesLooping = false;
                mLastMovesIdxEnd = 0;

                onTouchDown(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                // When the buffer is full, writing restarts at slot 0 and the looping flag tells
                // the up code to also scan the older tail.
                if (mLastMovesIdxEnd >= mLastMoves.length) {
                    mLastMovesIdxEnd = 0;//will overwrite first entry
                    mLastMovesLooping = true;
                }
                mLastMoves[mLastMovesIdxEnd++] = new LastMove(x, y, SystemClock.uptimeMillis());

                onTouchMove(x, y);
                break;
            default:
                break; // do nothing
        }

        // The view detector gets the event when no area tool is active, during a view gesture, or
        // in swap mode without a selection.
        boolean isEditingProjective =
                mToolMode == ToolMode.NONE || mToolMode == ToolMode.VIEW_VIEW ||
                        (mToolMode == ToolMode.SEL_AREA_SWAP_CONTENT && mObjSelected == null);

        if (isEditingProjective) {
            mGDviewMatrix.onTouchEvent(me);
        } else if (mToolMode == ToolMode.SEL_AREA_INNER_MATRIX ||
                mToolMode.type == ToolMode.TMType.ANY_AREA_INFO ||
                mToolMode == ToolMode.SEL_AREA_CUSTOM ||
                (mToolMode == ToolMode.SEL_AREA_SWAP_CONTENT && mObjSelected != null)) {
            // Logic for Swaping Areas
            Area bestFit = null;
            // The swap target is searched only for single-finger drags and only when the drag
            // filter is an area filter.
            if (!mGDinnerMatrix.isMultiTouchSinceTouchDown() && mFilterDnD instanceof SelectionFilterArea) {
                List<Area> objsOnPosition =
                        pickAreas(getGroup(), x, y, (SelectionFilterArea) mFilterDnD);

                // The selected area wins over the topmost one when it is under the finger, so
                // dragging back onto it ends the preview.
                bestFit = getAreaOnTop(objsOnPosition);
                for (Area area : objsOnPosition) {
                    if (area == mObjSelected) {
                        bestFit = mObjSelected;
                        break;
                    }
                }
            }

            Area areaToMark = bestFit;
            // The mark changes only once editing started (long press or inner drag) and only when
            // the target differs.
            if (areaToMark != mObjMarked && mIsInToolEditMode) {
                Area objMarkedPrev = mObjMarked;
                // innerMatrixSwapAllowed returns false in this class, so this branch clears the
                // mark here; subclasses that override it reach the preview branches below.
                if (isSwappingForbiddenForProductSpecificReasons(mObjSelected, (areaToMark != null ? areaToMark : objMarkedPrev))
                        || (areaToMark != null && areaToMark.getMarkerHelper().isFixedContentSwappable()) ||
                        !innerMatrixSwapAllowed()) {
                    mark(null);
                } else if (areaToMark != mObjSelected) {
                    mark(areaToMark);

                    // mObjMarked is null here only when the finger left the previous target, so
                    // that target's preview is ended.
                    if (mObjMarked == null && !objMarkedPrev.getMarkerHelper().isFixedContentSwappable()
                            && !mObjSelected.getMarkerHelper().isFixedContentSwappable() && !mObjSelected.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND)) {
                        mListenerTools.onSwapInnerMatrixPreviewEnd(mObjSelected.getId(), objMarkedPrev.getId());
                    } else if (!mObjSelected.getMarkerHelper().isFixedContentSwappable()
                            && !mObjMarked.getMarkerHelper().isFixedContentSwappable()
                            && !mObjMarked.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND)) {
                        mListenerTools.onSwapInnerMatrixPreviewStart(mObjSelected.getId(), mObjMarked.getId());
                    }
                } else if (objMarkedPrev != null && !objMarkedPrev.getMarkerHelper().isFixedContentSwappable()
                        && !objMarkedPrev.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND)) {
                    mark(null);
                    mListenerTools.onSwapInnerMatrixPreviewEnd(mObjSelected.getId(), objMarkedPrev.getId());
                }
            }

            // Logic for inner Matrix of Image
            if (mObjMarked == null && mObjSelected != null) {
                // view coords are converted into object coords
                IMatrix inverseObjMatrix = mInvertedObjSelMatrix;
                // Rebuilds the view-to-area transform of the selection, because the area may have
                // moved or rotated since the last event.
                inverseObjMatrix.setTranslate(-mObjSelected.getLeft(), -mObjSelected.getTop());
                inverseObjMatrix.postRotate(-mObjSelected.getRotation(), mObjSelected.getWidth() / 2f, mObjSelected.getHeight() / 2f);

                xyViewValues = convertViewToObjSel(x, y);
                // setLocation shifts every pointer by the same offset, so secondary pointers are
                // moved but not rotated into area space; the original location is restored for the
                // code below.
                me.setLocation(xyViewValues[0], xyViewValues[1]);
                mGDinnerMatrix.onTouchEvent(me);
                me.setLocation(xRawWindow, yRawWindow);

            } else if (mToolMode == ToolMode.SEL_AREA_SWAP_CONTENT) {
                mGDviewMatrix.onTouchEvent(me);
            }
        }

        // On up or cancel, one earlier sample is replayed before finishing. The scan goes
        // backwards from the newest sample and takes the first one older than 150 ms or more than
        // 10 units from the up point. Samples at 1000, 1100, 1180 and 1200 ms, all near the up at
        // 1210, give the one at 1000 ms, since 1100 is only 110 ms back.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            long time = SystemClock.uptimeMillis();
            if (mLastMovesIdxEnd > 0 || mLastMovesLooping) {
                LastMove lastMoveToUse = null;
                for (int i = mLastMovesIdxEnd - 1; i >= 0; i--) {
                    if (time - mLastMoves[i].time > TIME_IGNORE_LAST_MOVES ||
                            getDistance(x, y, mLastMoves[i].x, mLastMoves[i].y) > DISTANCE_IGNORE_LAST_MOVES_DIP) {
                        lastMoveToUse = mLastMoves[i];
                        break;
                    }
                }
                // Only a wrapped buffer has older samples after the write slot, scanned newest
                // first from the end.
                if (lastMoveToUse == null && mLastMovesLooping) {
                    for (int i = mLastMoves.length - 1; i >= mLastMovesIdxEnd; i--) {
                        if (time - mLastMoves[i].time > TIME_IGNORE_LAST_MOVES ||
                                getDistance(x, y, mLastMoves[i].x, mLastMoves[i].y) > DISTANCE_IGNORE_LAST_MOVES_DIP) {
                            lastMoveToUse = mLastMoves[i];
                            break;
                        }
                    }
                }
                if (lastMoveToUse != null) {
                    onTouchMove(lastMoveToUse.x, lastMoveToUse.y);
                }
            }
            // Runs after the replay so the tool ends with the replayed state.
            onTouchUpOrCancel(x, y);
        }

        boolean retVal = false;
        if (mToolMode != ToolMode.NONE ||
                mObjMarked != objMarkedOld || mObjSelected != objSelectedOld) {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Notifies removal of the old mark before the new one and keeps the old one as mObjMarkedLast;
     * marking the same area again sends nothing.
     */
    public void mark(Area objToMark) {
        if (objToMark == mObjMarked) {
            return;
        }
        if (mObjMarked != null) {
            mListenerTouchEngine.onRemMark(mObjMarked.getId());
        }
        if (objToMark != null) {
            mListenerTouchEngine.onMark(objToMark.getId());
        }
        mObjMarkedLast = mObjMarked;
        mObjMarked = objToMark;
    }

    /**
     * Maps view coords into the coords of the selected area using mInvertedObjSelMatrix.
     */
    private float[] convertViewToObjSel(float xPrj, float yPrj) {
        mTmpPointValues[0] = xPrj;
        mTmpPointValues[1] = yPrj;
        mInvertedObjSelMatrix.mapPoints(mTmpPointValues);
        return mTmpPointValues;
    }

    /**
     * Converts view coords to coords of the area.
     * It subtracts the top left coordinate of the area and inverts its rotation.
     * It does NOT include areas inner matrix or crop settings.
     */
    final float[] convertViewToObj(Area area, float x, float y) {
        IMatrix inverseObjMatrix = mTmpMatrix1;
        inverseObjMatrix.setTranslate(-area.getLeft(), -area.getTop());
        inverseObjMatrix.postRotate(-area.getRotation(), area.getWidth() / 2f, area.getHeight() / 2f);

        float[] xyZValues = mTmpPointValues;
        xyZValues[0] = x;
        xyZValues[1] = y;
        inverseObjMatrix.mapPoints(xyZValues);
        return xyZValues;
    }

    /**
     * Drag-and-drop path: clears the selection on every event, then marks the plane or the topmost
     * area that passes the drag filter. Always reports the event as handled; cancel is ignored.
     */
    protected boolean onTouchDnD(MotionEvent me) {
        float xRawWindow = me.getX();
        float yRawWindow = me.getY();
        float[] xyViewValues = mTmpPointValues;
        xyViewValues[0] = xRawWindow;
        xyViewValues[1] = yRawWindow;
        convertRotWindowToView(xyViewValues);
        float x = xyViewValues[0];
        float y = xyViewValues[1];
        int action = me.getAction();
        mLastXView = x;
        mLastYView = y;

        dispatchSelect(null);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (mFilterDnD instanceof SelectionFilterPlane) {
                    // A plane filter marks the first plane of the filter's list whose inset
                    // contains the point, or clears the plane mark.
                    Plane planePicked = pickPlane(x, y, (SelectionFilterPlane) mFilterDnD);
                    if (planePicked == null) {
                        mListenerOnMarkPlane.onClearPlaneMark();
                    } else {
                        mListenerOnMarkPlane.onMarkPlane(planePicked);
                    }
                } else if (mFilterDnD instanceof SelectionFilterArea) {
                    Area objPicked = pickAreaOnTop(x, y, (SelectionFilterArea) mFilterDnD);
                    if (mObjSelectedOnDnDStart == null) {
                        mObjSelectedOnDnDStart = objPicked;
                    }

                    // A target that cannot take the content returns early and keeps the previous
                    // mark in place.
                    if (objPicked != null &&
                            objPicked.getMarkerHelper() != null &&
                            (objPicked.getMarkerHelper().isFixedContentSwappable() ||
                                    isSwappingForbiddenForProductSpecificReasons(objPicked, mObjSelectedOnDnDStart))) {
                        // cannot do anything. just return
                        return true;
                    }
                    if (objPicked != mObjMarked) {
                        mark(objPicked);
                    } else {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                onDndActionUp();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Ends a drop: clears the area mark with notification, the plane mark, and the drag's start
     * area.
     */
    private void onDndActionUp() {
        if (mObjMarked != null) {
            mListenerTouchEngine.onRemMark(mObjMarked.getId());
            mObjMarkedLast = mObjMarked;
        }
        mListenerOnMarkPlane.onClearPlaneMark();
        mObjMarked = null;
        mObjSelectedOnDnDStart = null;
    }

    @Override
    public boolean needMoreInvalidate() {
        return !mGDviewMatrix.hasAnimationEnded();
    }

    @Override
    public void clearSelection() {
        if (mObjSelected != null) {
            mObjSelected = null;
            mObjSelectedImageSize = null;
        }
        if (mObjMarked != null) {
            mObjMarkedLast = mObjMarked;
            mObjMarked = null;
        }
    }

    @Override
    public void select(String newObjSelectedId) {
        mObjSelected = getData().getArea(newObjSelectedId);
        mObjSelectedImageSize = null;
    }

    /**
     * Sets mObjSelected = area and dispatches by listener event.
     */
    public void dispatchSelect(Area area) {
        if (mObjSelected == area) {
            return;
        }
        if (mObjSelected != null) {
            mListenerTouchEngine.onRemSelect(mObjSelected.getId());
        }
        mObjSelected = area;
        mObjSelectedImageSize = null;
        if (area != null) {
            mListenerTouchEngine.onSelect(area.getId());
        }
    }

    private boolean isToolModeAllowed(ToolMode toolMode) {
        return isToolModeAllowed(toolMode.type);
    }

    /**
     * A null or empty filter allows every tool.
     */
    protected boolean isToolModeAllowed(ToolMode.TMType tmType) {
        if (mAllowedToolsFilter == null || mAllowedToolsFilter.isEmpty()) {
            return true;
        }
        return mAllowedToolsFilter.contains(tmType);
    }

    /**
     * Checks whether a down event hits a tool of the selection; the touch y-coord is shifted by yOffset.
     */
    public boolean isTouchOnSelected(MotionEvent me, int yOffset) {
        if (me.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        float xRawWindow = me.getX();
        float yRawWindow = me.getY() - yOffset;
        mTmpPointValues[0] = xRawWindow;
        mTmpPointValues[1] = yRawWindow;
        convertRotWindowToView(mTmpPointValues);
        float x = mTmpPointValues[0];
        float y = mTmpPointValues[1];

        mNextToolMode = ToolMode.NONE;
        mSnapBorderCounter = 0;
        /*1*/
        Vec2f snapped = snapToCustomLines(x, y);
        onTouchDownViewTool(snapped.x, snapped.y, Float.MAX_VALUE);

        /*2*/
        if (mNextToolMode == ToolMode.NONE && mObjSelected != null) {
            IMatrix inverseObjMatrix = mInvertedObjSelMatrix;
            inverseObjMatrix.setTranslate(-mObjSelected.getLeft(), -mObjSelected.getTop());
            inverseObjMatrix.postRotate(-mObjSelected.getRotation(), mObjSelected.getWidth() / 2f,
                    mObjSelected.getHeight() / 2f);

            mTmpPointValues = convertViewToObjSel(x, y);
            onTouchDownToolSelected(x, y, mTmpPointValues[0], mTmpPointValues[1]);
        }

        if (mNextToolMode != ToolMode.NONE && !(mObjSelected == null &&
                ((mObjSelected != null || mNextToolMode == ToolMode.SEL_AREA_SWAP_CONTENT)))) {
            mNextToolMode = ToolMode.NONE;
            return true;
        } else {
            mNextToolMode = ToolMode.NONE;
            return false;
        }
    }

    /**
     * Info badges of the project group take the tool when no custom view tool was hit.
     */
    private void onTouchDownAreaInfos(float x, float y) {
        Optional<String> info = mAreaInfos.getHit(x, y, mPrjGroupId);
        if (info.isPresent()) {
            mNextToolMode = ToolMode.ANY_AREA_INFO(info.get());
        }
    }

    /**
     * Marks the touched area and assigns a tool if the touched point was on a tool.
     */
    protected void onTouchDown(float x, float y) {
        setToolMode(ToolMode.NONE);
        mTouchDownXView = x;
        mTouchDownYView = y;

        mNextToolMode = ToolMode.NONE;
        mSnapBorderCounter = 0;

        /*1*/
        Vec2f snapped = snapToCustomLines(x, y);
        onTouchDownViewTool(snapped.x, snapped.y, Float.MAX_VALUE);

        /*2*/
        if (mNextToolMode == ToolMode.NONE) {
            onTouchDownAreaInfos(x, y);
        }

        /*3*/
        if (mNextToolMode == ToolMode.NONE && mObjSelected != null) {
            IMatrix inverseObjMatrix = mInvertedObjSelMatrix;
            inverseObjMatrix.setTranslate(-mObjSelected.getLeft(), -mObjSelected.getTop());
            inverseObjMatrix.postRotate(-mObjSelected.getRotation(), mObjSelected.getWidth() / 2f,
                    mObjSelected.getHeight() / 2f);

            mTmpPointValues = convertViewToObjSel(x, y);
            onTouchDownToolSelected(x, y, mTmpPointValues[0], mTmpPointValues[1]);
        }

        /*4*/
        Area objPicked = pickAreaOnTop(x, y, mFilterDefaultPick);
        // The found tool starts when the finger is on the selected area, or when the tool is not a
        // swap or inner-matrix tool. A swap or inner hit on the selection is dropped when another
        // area lies on top at that point.
        if ((objPicked == mObjSelected ||
                (mNextToolMode != ToolMode.SEL_AREA_SWAP_CONTENT &&
                        mNextToolMode != ToolMode.SEL_AREA_INNER_MATRIX)) &&
                !(mNextToolMode == ToolMode.NONE)) {
            setToolMode(mNextToolMode);
            return;
        }

        // With a tool filter the engine only uses tools and never marks other areas.
        if (hasToolModeFilter()) {
            return;
        }

        if (objPicked != null) {
            if (mObjMarked != null) {
                mListenerTouchEngine.onRemMark(mObjMarked.getId());
                mObjMarkedLast = mObjMarked;
            }
            mListenerTouchEngine.onMark(objPicked.getId());
            mObjMarked = objPicked;

            mTouchDownLoc = TouchLoc.PRJ;
        } else {
            if (mObjMarked != null) {
                mListenerTouchEngine.onRemMark(mObjMarked.getId());
                mObjMarkedLast = mObjMarked;
            }
            mObjMarked = null;
            // No area hit: remember the side of the project for a possible click at up.
            mTouchDownLoc = getDownLoc(x, y);
        }

        // A long-press swap check is armed only for a marked area other than the selection.
        if (mObjMarked == null || mObjMarked == mObjSelected) {
            return;
        }
        IMatrix inverseObjMatrix = mInvertedObjSelMatrix;
        inverseObjMatrix.setTranslate(-mObjMarked.getLeft(), -mObjMarked.getTop());
        inverseObjMatrix.postRotate(-mObjMarked.getRotation(), mObjMarked.getWidth() / 2f,
                mObjMarked.getHeight() / 2f);

        mTmpPointValues = convertViewToObjSel(x, y);
        onTouchDownToolMarked(mTmpPointValues[0], mTmpPointValues[1]);
    }

    /**
     * valueToBeat is Float.MAX_VALUE at both callers, so any hit wins. The distance reads
     * mTmpRectF, which holds the tool bounds only if containsToolViewCustom left them there; the
     * base version returns false and never gets that far.
     */
    private void onTouchDownViewTool(float x, float y, float valueToBeat) {
        if (containsToolViewCustom(x, y) && isToolModeAllowed(ToolMode.VIEW_CUSTOM)) {
            if (getDistance(mTmpRectF, x, y) < valueToBeat) {
                mNextToolMode = ToolMode.VIEW_CUSTOM;
            }
            onTouchDownViewToolCustom(x, y);
        }
    }

    /**
     * Arms a long-press content swap for a marked, non-selected area when the down lies inside it.
     * Empty placeholders without entangled areas do nothing, and a production background throws.
     */
    private void onTouchDownToolMarked(float xObj, float yObj) {
        float width = mObjMarked.getWidth();
        float height = mObjMarked.getHeight();

        if (mNextToolMode == ToolMode.NONE) {
            switch (mObjMarked.getType()) {
                case Image: {
                    // only with content or entangled areas
                    if (mObjMarked.getAbstraction(AreaImage.class).isEmpty() && mAreaHelper.getFirstEntangledArea(mObjMarked) == null) {
                        return;
                    }
                    break;
                }
                case HtmlWithAddress: {
                    if (mObjMarked.getAbstraction(AreaHtmlWithAddress.class).isEmpty()) {
                        return;
                    }
                    break;
                }
                case Html: {
                    // only with content or entangled areas
                    if (mObjMarked.getAbstraction(AreaHtml.class).isEmpty() && mAreaHelper.getFirstEntangledArea(mObjMarked) == null) {
                        return;
                    }
                    break;
                }
                case SVG:
                case SVGCalendarium: {
                    if (mObjMarked.getAbstraction(AreaSVG.class).isEmpty()) {
                        return;
                    }
                    break;
                }
                case ProductionBackground: {
                    throw new UnsupportedOperationException();
                }
            }

            if (containsToolInner(width, height, xObj, yObj)) {
                setToolMode(ToolMode.SEL_AREA_SWAP_CONTENT);
                checkSwapContent();
            }
        }
    }

    /**
     * Hook for subclasses with a view-level tool; the base has none.
     */
    protected boolean containsToolViewCustom(float xWindow, float yWindow) {
        return false;
    }

    /* @return toolAreaInfo Dist to touched. */
    private float onTouchDownToolSelected(float xWindow, float yWindow, float xObj, float yObj) {
        float b = Float.MAX_VALUE;

        // A new down always starts outside edit mode; a move has to pass the slop first.
        mIsInToolEditMode = false;
        RectF r = mTmpRectF;
        float pad = mToolRadiusHitPadding / mViewMatrixS;
        float r2 = (mToolRadius / mViewMatrixS) + pad;

        float width = mObjSelected.getWidth();
        float halfWidth = mObjSelected.getWidth() / 2f;
        float height = mObjSelected.getHeight();
        float halfHeight = mObjSelected.getHeight() / 2f;
        r.set(-r2, -r2, r2, r2); // gets offset onto the respective point

        // Scale handles exist only for areas with free size that are not loading; side handles
        // also need a free aspect ratio.
        if (!mObjSelected.getMarkerHelper().isFixedWidthHeight() && !mObjSelected.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING)) {
            if (!mObjSelected.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO)) {
                // Order of priority - Up, Left, Right, Bottom
                if (isToolModeAllowed(ToolMode.SEL_AREA_SCALE_TOP)) {
                    b = containsToolScale(halfWidth, 0, xObj, yObj, b, ToolMode.SEL_AREA_SCALE_TOP);
                }
                if (isToolModeAllowed(ToolMode.SEL_AREA_SCALE_LEFT)) {
                    b = containsToolScale(0, halfHeight, xObj, yObj, b, ToolMode.SEL_AREA_SCALE_LEFT);
                }
                if (isToolModeAllowed(ToolMode.SEL_AREA_SCALE_RIGHT)) {
                    b = containsToolScale(width, halfHeight, xObj, yObj, b, ToolMode.SEL_AREA_SCALE_RIGHT);
                }
                if (isToolModeAllowed(ToolMode.SEL_AREA_SCALE_BOTTOM)) {
                    b = containsToolScale(halfWidth, height, xObj, yObj, b, ToolMode.SEL_AREA_SCALE_BOTTOM);
                }
            }

            // Order of priority - Corners - Top/Left, Top/Right, Bottom/Left, Bottom/Right
            if (isToolModeAllowed(ToolMode.SEL_AREA_SCALE_TOPLEFT)) {
                b = containsToolScale(0, 0, xObj, yObj, b, ToolMode.SEL_AREA_SCALE_TOPLEFT);
            }
            if (isToolModeAllowed(ToolMode.SEL_AREA_SCALE_TOPRIGHT)) {
                b = containsToolScale(width, 0, xObj, yObj, b, ToolMode.SEL_AREA_SCALE_TOPRIGHT);
            }
            if (isToolModeAllowed(ToolMode.SEL_AREA_SCALE_BOTTOMLEFT)) {
                b = containsToolScale(0, height, xObj, yObj, b, ToolMode.SEL_AREA_SCALE_BOTTOMLEFT);
            }
            if (isToolModeAllowed(ToolMode.SEL_AREA_SCALE_BOTTOMRIGHT)) {
                b = containsToolScale(width, height, xObj, yObj, b, ToolMode.SEL_AREA_SCALE_BOTTOMRIGHT);
            }

            // A hit handle does not start scaling at once: the mode becomes UNDECIDED and
            // checkScale repeats the hit test after the delay, so the content checks below can
            // still claim the touch first.
            if (isToolModeScale(mNextToolMode)) {
                if (isToolModeScaleProportional(mNextToolMode)) {
                    mTouchDownDiagP1 = new Vec2f(mObjSelected.getLeft() + mObjSelected.getWidth() / 2f,
                            mObjSelected.getTop() + mObjSelected.getHeight() / 2f);
                    mTouchDownDiagP2 = new Vec2f(xWindow, yWindow);
                }

                mScaleStartPoint = new Vec2f(xWindow, yWindow);

                mNextToolMode = ToolMode.UNDECIDED;
                checkScale(xObj, yObj);
            }
        } else {
            // Without scale handles the search starts fresh for the outside tools.
            b = Float.MAX_VALUE;
        }

        // Rotate and move handles sit beyond the edge and compete with the scale handles by
        // distance.
        if (mOutsideToolRotateEnabled &&
                !mObjSelected.getMarkerHelper().isFixedRotation() &&
                isToolModeAllowed(ToolMode.SEL_AREA_ROTATE)) {
            b = containsToolOutside(mToolLocRotate, xObj, yObj, b, ToolMode.SEL_AREA_ROTATE);
        }
        if (!mObjSelected.getMarkerHelper().isFixedTopLeft() && isToolModeAllowed(ToolMode.SEL_AREA_MOVE)) {
            b = containsToolOutside(mToolLocMove, xObj, yObj, b, ToolMode.SEL_AREA_MOVE);
        }

        float toolAreaInfo;
        // The info badge of an area with issues wins if it is closer than every tool found so far.
        if (mAreaHelper.hasIssues(mObjSelected) && !mObjSelected.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING) &&
                isToolModeAllowed(ToolMode.TMType.ANY_AREA_INFO) &&
                (toolAreaInfo = mAreaInfos.containsToolAreaInfo(mObjSelected, xObj, yObj, b)) < b) {
            mNextToolMode = ToolMode.ANY_AREA_INFO(mObjSelected.getId());
        } else {
            toolAreaInfo = b;
        }

        // The custom tool beats only what the info check left as best distance.
        if (containsToolCustom(xObj, yObj) && isToolModeAllowed(ToolMode.SEL_AREA_CUSTOM)) {
            float u = getDistance(mTmpRectF, xObj, yObj);
            if (u < toolAreaInfo) {
                mNextToolMode = ToolMode.SEL_AREA_CUSTOM;
            }
        }

        // An info hit returns before any start callback is sent. The inner detector, which a drag
        // from the badge still feeds, is seeded with the area's inner matrix all the same.
        if (mNextToolMode.type == ToolMode.TMType.ANY_AREA_INFO) {
            ToolMode info = mNextToolMode;
            containsToolInnerMatrix(mObjSelected, width, height, xObj, yObj);
            mNextToolMode = info;
            return toolAreaInfo;
        }

        // Stores the diagonal and the pivot for a proportional handle; the rotation sign depends
        // on the quadrant of the down point around the area center.
        if (isToolModeScaleProportional(mNextToolMode)) {
            mTouchDownDiagP1 = new Vec2f(mObjSelected.getLeft() + mObjSelected.getWidth() / 2f,
                    mObjSelected.getTop() + mObjSelected.getHeight() / 2f);
            mTouchDownDiagP2 = new Vec2f(xWindow, yWindow);

            mTouchDownPivotX = mObjSelected.getLeft() + mObjSelected.getWidth() / 2f;
            mTouchDownPivotY = mObjSelected.getTop() + mObjSelected.getHeight() / 2f;

            mInvertRotation = (xWindow > mTouchDownPivotX && yWindow > mTouchDownPivotY) ||
                    (xWindow < mTouchDownPivotX && yWindow < mTouchDownPivotY);
        } else if (mNextToolMode == ToolMode.SEL_AREA_ROTATE) {
            mTouchDownPivotX = mObjSelected.getLeft() + mObjSelected.getWidth() / 2f;
            mTouchDownPivotY = mObjSelected.getTop() + mObjSelected.getHeight() / 2f;
            mInvertRotation = (xWindow > mTouchDownPivotX && yWindow > mTouchDownPivotY) ||
                    (xWindow < mTouchDownPivotX && yWindow < mTouchDownPivotY);
            mListenerTools.onRotateStart(mObjSelected.getId());
        } else if (mNextToolMode == ToolMode.SEL_AREA_MOVE) {
            mLastObjSelLeft = mObjSelected.getLeft();
            mLastObjSelTop = mObjSelected.getTop();
            mListenerTools.onMoveStart(mObjSelected.getId());
        } else if (mObjSelected.hasAbstraction(AreaImage.class)) {
            if (mNextToolMode == ToolMode.UNDECIDED || mNextToolMode == ToolMode.NONE ||
                    mNextToolMode == ToolMode.SEL_AREA_SWAP_CONTENT
                    || mNextToolMode == ToolMode.SEL_AREA_CUSTOM
            ) {
                if (containsToolInnerMatrix(mObjSelected, width, height, xObj, yObj)) {
                    mFilterDnD = new SelectionFilterArea(mObjSelected.getType());
                    if (isToolModeAllowed(ToolMode.SEL_AREA_SWAP_CONTENT)) {
                        checkSwapContent();
                    }
                }
            }
        } else if (mObjSelected.hasAbstraction(AreaHtml.class)) {
            if (mNextToolMode == ToolMode.UNDECIDED || mNextToolMode == ToolMode.NONE ||
                    mNextToolMode == ToolMode.SEL_AREA_SWAP_CONTENT
                    || mNextToolMode == ToolMode.SEL_AREA_CUSTOM
            ) {
                AreaHtml wrappedArea = mObjSelected.getAbstraction(AreaHtml.class);
                if (containsToolInnerMatrix(mObjSelected, width, height, xObj, yObj)) {
                    mFilterDnD = new SelectionFilterArea(mObjSelected.getType());
                    if (isToolModeAllowed(ToolMode.SEL_AREA_SWAP_CONTENT)) {
                        checkSwapContent();
                    }
                }

            }

        } else if (mObjSelected.hasAbstraction(AreaSVG.class) &&
                !mObjSelected.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_SWAPPABLE)) {
            if (mNextToolMode == ToolMode.UNDECIDED || mNextToolMode == ToolMode.NONE ||
                    mNextToolMode == ToolMode.SEL_AREA_SWAP_CONTENT
                    || mNextToolMode == ToolMode.SEL_AREA_CUSTOM
            ) {
                if (containsToolInnerMatrix(mObjSelected, width, height, xObj, yObj)) {
                    mFilterDnD = new SelectionFilterArea(mObjSelected.getType());
                    if (isToolModeAllowed(ToolMode.SEL_AREA_SWAP_CONTENT)) {
                        checkSwapContent();
                    }
                }

            }

        }

        return toolAreaInfo;
    }

    /**
     * Posts a delayed re-test of the scale handles at the down point. It fires only if the
     * selection is unchanged and no tool has started (NONE, UNDECIDED, or a swap not yet in edit
     * mode). This lets a handle inside the area win over the inner-content swap claimed at down; a
     * pending check from an earlier down is removed first.
     */
    private void checkScale(float xObj, float yObj) {
        if (mRunCheckScale != null) {
            mHandler.removeCallbacks(mRunCheckScale);
        }
        mRunCheckScale = null;
        final Area areaSwapSrc = mObjSelected;

        mRunCheckScale = new Runnable() {
            @Override
            public void run() {
                if (areaSwapSrc != mObjSelected ||
                        !((mToolMode == ToolMode.SEL_AREA_SWAP_CONTENT && !mIsInToolEditMode) ||
                                mToolMode == ToolMode.NONE || mToolMode == ToolMode.UNDECIDED)) {
                    return;
                }
                // Rebuilds the hit square because other hit tests moved mTmpRectF since down; it
                // uses the view scale at firing time.
                RectF r = mTmpRectF;
                float pad = mToolRadiusHitPadding / mViewMatrixS;
                float r2 = (mToolRadius / mViewMatrixS) + pad;

                float width = mObjSelected.getWidth();
                float halfWidth = mObjSelected.getWidth() / 2f;
                float height = mObjSelected.getHeight();
                float halfHeight = mObjSelected.getHeight() / 2f;
                r.set(-r2, -r2, r2, r2); // gets offset onto the respective point

                float b = Float.MAX_VALUE;
                // Here corners are tested before sides, the reverse of the down order; the nearest
                // hit still wins because b is carried along.
                if (isToolModeAllowed(ToolMode.SEL_AREA_SCALE_TOPLEFT)) {
                    b = containsToolScale(0, 0, xObj, yObj, b, ToolMode.SEL_AREA_SCALE_TOPLEFT);
                }
                if (isToolModeAllowed(ToolMode.SEL_AREA_SCALE_TOPRIGHT)) {
                    b = containsToolScale(width, 0, xObj, yObj, b, ToolMode.SEL_AREA_SCALE_TOPRIGHT);
                }
                if (isToolModeAllowed(ToolMode.SEL_AREA_SCALE_BOTTOMLEFT)) {
                    b = containsToolScale(0, height, xObj, yObj, b, ToolMode.SEL_AREA_SCALE_BOTTOMLEFT);
                }
                if (isToolModeAllowed(ToolMode.SEL_AREA_SCALE_BOTTOMRIGHT)) {
                    b = containsToolScale(width, height, xObj, yObj, b, ToolMode.SEL_AREA_SCALE_BOTTOMRIGHT);
                }

                if (!mObjSelected.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO)) {
                    // Order of priority - Up, Left, Right, Bottom
                    if (isToolModeAllowed(ToolMode.SEL_AREA_SCALE_TOP)) {
                        b = containsToolScale(halfWidth, 0, xObj, yObj, b, ToolMode.SEL_AREA_SCALE_TOP);
                    }
                    if (isToolModeAllowed(ToolMode.SEL_AREA_SCALE_LEFT)) {
                        b = containsToolScale(0, halfHeight, xObj, yObj, b, ToolMode.SEL_AREA_SCALE_LEFT);
                    }
                    if (isToolModeAllowed(ToolMode.SEL_AREA_SCALE_RIGHT)) {
                        b = containsToolScale(width, halfHeight, xObj, yObj, b, ToolMode.SEL_AREA_SCALE_RIGHT);
                    }
                    if (isToolModeAllowed(ToolMode.SEL_AREA_SCALE_BOTTOM)) {
                        containsToolScale(halfWidth, height, xObj, yObj, b, ToolMode.SEL_AREA_SCALE_BOTTOM);
                    }
                }


                // mNextToolMode still holds the down result (UNDECIDED or SEL_AREA_SWAP_CONTENT)
                // unless a handle matched above.
                if (isToolModeScale(mNextToolMode)) {
                    setToolMode(mNextToolMode);
                } else {
                    return;
                }
            }
        };

        mHandler.postDelayed(mRunCheckScale, mScaleTimeThreshold);
    }

    /**
     * Starts a content swap after the long-press timeout if the finger stayed in swap mode without
     * dragging and the swap area is the same as at down. setToolMode with the current mode is a
     * no-op, so only editing and onSwapLongPressStart take effect.
     */
    private void checkSwapContent() {
        if (mRunCheckSwap != null) {
            mHandler.removeCallbacks(mRunCheckSwap);
        }

        mAreaSwapSource = getSwapArea();
        mRunCheckSwap = () -> {
            if (mToolMode != ToolMode.SEL_AREA_SWAP_CONTENT || mIsInToolEditMode) {
                return;
            }

            Area areaSwapDest = getSwapArea();
            if (mAreaSwapSource != areaSwapDest) {
                return;
            }
            if (areaSwapDest != null) {
                setToolMode(ToolMode.SEL_AREA_SWAP_CONTENT);
                setIsEditing(true);
                mListenerTools.onSwapLongPressStart(areaSwapDest.getId());
            }
        };

        mHandler.postDelayed(mRunCheckSwap, mTimeLongPress);
    }

    @Override
    public Area getSwapArea() {
        Area areaToSwap = mObjMarked != null ? mObjMarked : mObjSelected;
        if (areaToSwap == null) {
            return null;
        }

        if (areaToSwap.getMarkerHelper().isFixedContentSwappable() ||
                areaToSwap.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND)) {
            return null;
        }

        return areaToSwap;
    }

    /**
     * @return true if the html area has content or entangled areas and no missing resource.
     */
    protected boolean htmlCheckToolInnerMatrix(Area area) {
        if (area.hasAbstraction(AreaHtml.class)) {
            final AreaHtml aWContent = area.getAbstraction(AreaHtml.class);
            return (aWContent.isEmpty() && aWContent.getArea().getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() == 0) ? false
                    : !area.getMarkerHelper().hasState(Markers.AreaState.ERR_RES_MISSING);
        }
        return false;

    }

    /**
     * @return true if the point is inside the area; then mNextToolMode is set to SEL_AREA_SWAP_CONTENT.
     */
    private boolean containsToolInnerMatrix(Area area, float width, float height, float xObj, float yObj) {
        if (area.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING)) {
            return false;
        }
        float[] innerTransformation = new float[9];
        if (area.hasAbstraction(AreaImage.class)) {
            AreaImage aWImgContent = area.getAbstraction(AreaImage.class);
            if ((aWImgContent.isEmpty() && aWImgContent.getArea().getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() == 0) ||
                    area.getMarkerHelper().hasState(Markers.AreaState.ERR_RES_MISSING)) {
                return false;
            }

            aWImgContent.getImageMatrix(innerTransformation);
        } else if (htmlCheckToolInnerMatrix(area)) {
            AreaHtml aWContent = area.getAbstraction(AreaHtml.class);
            aWContent.getInnerMatrix(innerTransformation);
        }

        if (containsToolInner(width, height, xObj, yObj)) {
            mNextToolMode = ToolMode.SEL_AREA_SWAP_CONTENT;

            mGDinnerMatrix.setSlopFactor(1f / mViewMatrixS);

            System.arraycopy(innerTransformation, 0, mTmpMatrixValuesA, 0, mTmpMatrixValuesA.length);
            mGDinnerMatrix.setCurrentMatrix(mTmpMatrixValuesA);
            return true;
        }
        return false;
    }

    /**
     * tests if area may be touched.
     * - sets rect onto origin ( x=0 y=0).
     * - test if zeroed rect contains point.
     */
    private boolean containsToolInner(float x, float y, float xObj, float yObj) {
        RectF r = mTmpRectF;

        r.set(0, 0, x, y);
        if (r.contains(xObj, yObj)) {
            return true;
        }
        return false;
    }

    // Squared distance from the rect's center
    final float getDistance(RectF r, float xObj, float yObj) {
        float a = r.centerX() - xObj;
        float b = r.centerY() - yObj;
        return a * a + b * b;
    }

    private double getDistance(float pointAx, float pointAy, float pointBx, float pointBy) {
        float a = Math.abs(pointAy - pointBy);
        float b = Math.abs(pointAx - pointBx);
        return Math.sqrt(a * a + b * b);
    }

    /**
     * Moves the hit square onto one handle, keeps its size, and returns the smaller of b and the
     * hit distance. ratioX and ratioY place the handle inside the square: sides lie wholly outside
     * their edge (TOP has ratioY 1, so the square sits above y 0). Corners reach two thirds
     * outside; with side 30 at TOPLEFT the square spans -20 to 10 on both axes.
     */
    private float containsToolScale(float xTool, float yTool, float xObj, float yObj, float b, ToolMode currentTool) {
        mTmpRectF2.setEmpty();
        float ratioX;
        float ratioY;

        switch (currentTool.type) {
            case SEL_AREA_SCALE_TOPLEFT:
                ratioX = 2f / 3f;
                ratioY = 2f / 3f;
                // For corners the square's part inside the area is built here; a hit there is
                // rejected, so corner handles react only to the part outside the area.
                mTmpRectF2.set(mTmpRectF);
                mTmpRectF2.offsetTo(0, 0);
                break;
            case SEL_AREA_SCALE_TOP:
                ratioX = 1f / 2f;
                ratioY = 1f;
                break;
            case SEL_AREA_SCALE_TOPRIGHT:
                ratioX = 1f / 3f;
                ratioY = 2f / 3f;
                mTmpRectF2.set(mTmpRectF);
                mTmpRectF2.offsetTo(-mTmpRectF.width(), 0);
                break;
            case SEL_AREA_SCALE_LEFT:
                ratioX = 1f;
                ratioY = 1f / 2f;
                break;
            case SEL_AREA_SCALE_RIGHT:
                ratioX = 0f;
                ratioY = 1f / 2f;
                break;
            case SEL_AREA_SCALE_BOTTOMLEFT:
                ratioX = 2f / 3f;
                ratioY = 1f / 3f;
                mTmpRectF2.set(mTmpRectF);
                mTmpRectF2.offsetTo(0, -mTmpRectF.height());
                break;
            case SEL_AREA_SCALE_BOTTOM:
                ratioX = 1f / 2f;
                ratioY = 0f;
                break;
            case SEL_AREA_SCALE_BOTTOMRIGHT:
                ratioX = 1f / 3f;
                ratioY = 1f / 3f;
                mTmpRectF2.set(mTmpRectF);
                mTmpRectF2.offsetTo(-mTmpRectF.width(), -mTmpRectF.height());
                break;
            default:
                ratioX = 1f / 2f;
                ratioY = 1f / 2f;
        }

        mTmpRectF.offsetTo(xTool - (mTmpRectF.width() * ratioX), yTool - (mTmpRectF.height() * ratioY));

        if (mTmpRectF.contains(xObj, yObj)) {
            if (!mTmpRectF2.isEmpty()) {
                mTmpRectF2.offset(xTool, yTool);
                if (mTmpRectF2.contains(xObj, yObj)) {
                    return b;
                }
            }
            float u = getDistance(mTmpRectF, xObj, yObj);
            if (u < b) {
                b = u;
                mNextToolMode = currentTool;
                // The handle point, not the finger, is stored, so the scale delta is measured from
                // the edge or corner itself.
                mTouchDownXObj = xTool;
                mTouchDownYObj = yTool;
            }
        }
        return b;
    }

    /**
     * Centers the tool hit square at the outside tool position and returns the smaller of b and
     * the hit distance. The tools sit offsetPrj beyond the edge midpoint, or inside it for the
     * *_INSIDE places. With width 200, height 100, a 40 px offset and S = 2, the RIGHT tool
     * centers at (220, 50).
     */
    private float containsToolOutside(OutsideToolLocation currentLocation, float xObj, float yObj,
                                      float b, ToolMode currentMode) {
        float w = mTmpRectF.width() / 2f;
        float h = mTmpRectF.height() / 2f;

        float x = mObjSelected.getWidth();
        float y = mObjSelected.getHeight();
        float offsetPrj = mOutsideToolOffset / mViewMatrixS;
        switch (currentLocation) {
            case TOP:
                mTmpRectF.offsetTo(x / 2f - w, -offsetPrj - h);
                break;
            case RIGHT:
                mTmpRectF.offsetTo(x + (offsetPrj) - w, y / 2f - h);
                break;
            case RIGHT_INSIDE:
                mTmpRectF.offsetTo(x - (offsetPrj) - w, y / 2f - h);
                break;
            case BOTTOM:
                mTmpRectF.offsetTo(x / 2f - w, (offsetPrj) + y - h);
                break;
            case BOTTOM_INSIDE:
                mTmpRectF.offsetTo(x / 2f - w, y - (offsetPrj) - h);
                break;
            case LEFT:
                mTmpRectF.offsetTo(-offsetPrj - w, y / 2f - h);
                break;
        }
        if (mTmpRectF.contains(xObj, yObj)) {
            float u = getDistance(mTmpRectF, xObj, yObj);
            if (u < b) {
                b = u;
                mNextToolMode = currentMode;
            }
        }
        return b;
    }

    /**
     * Only the long axis of the project is tested: x normally, y when project width and height are
     * swapped. Points above or below the project give NONE.
     */
    private TouchLoc getDownLoc(float xWindow, float yWindow) {
        RectF rf = getFullRectCut();

        if (isProjectWidthHeightSwapped()) {
            if (yWindow < rf.top) {
                return TouchLoc.LEFT_OF_PRJ;
            } else if (yWindow > rf.bottom) {
                return TouchLoc.RIGHT_OF_PRJ;
            }
        } else {
            if (xWindow < rf.left) {
                return TouchLoc.LEFT_OF_PRJ;
            } else if (xWindow > rf.right) {
                return TouchLoc.RIGHT_OF_PRJ;
            }
        }
        return TouchLoc.NONE;
    }

    /**
     * View gestures are handled by the detector alone, and without a tool a move does nothing
     * here.
     */
    private void onTouchMove(float xView, float yView) {
        if (mToolMode == ToolMode.VIEW_VIEW) {
            return;
        }
        if (mToolMode != ToolMode.NONE) {
            onTouchMoveTool(xView, yView);
        }
    }


    /**
     * Squared view distance times the scale, compared with the squared slop in px. Moving 3 by 4
     * units at S = 2 gives 25 * 2 = 50, below a slop of 8 (64), so editing does not start yet.
     */
    protected final boolean checkIfEditMode(float xViewPres, float yViewPres, float xViewStart, float yViewStart) {
        float xViewDiff = xViewPres - xViewStart;
        float yViewDiff = yViewPres - yViewStart;
        int distance = (int) ((xViewDiff * xViewDiff + yViewDiff * yViewDiff) * mViewMatrixS);
        return distance > mTouchSlopSquare;
    }

    /**
     * Notifies the editing listener only when the state changes.
     */
    private void setIsEditing(boolean isEditing) {
        if (isEditing == mIsInToolEditMode) {
            return;
        }
        mIsInToolEditMode = isEditing;
        if (mOnEditingMode != null) {
            mOnEditingMode.setEditingMode(isEditing);
        }
    }

    /**
     * Applies one move to the active tool; scale, rotate and move first wait for the finger to
     * pass the slop or threshold.
     */
    private void onTouchMoveTool(float xViewPres, float yViewPres) {
        float xObjPres;
        float yObjPres;
        switch (mToolMode.type) {
            case SEL_AREA_SCALE_TOPLEFT:
            case SEL_AREA_SCALE_TOPRIGHT:
            case SEL_AREA_SCALE_BOTTOMLEFT:
            case SEL_AREA_SCALE_BOTTOMRIGHT:

                if (mScaleStartPoint.sub(new Vec2f(xViewPres, yViewPres)).length() >
                        mScaleMoveThreshold) {
                    mScaleStartPoint = new Vec2f(Float.MIN_VALUE, Float.MIN_VALUE); // start only once scaling
                    // Distance in px of the finger from the scale diagonal; while the rotate
                    // handle is disabled, leaving it by more than mMinDistToStartRot turns the
                    // corner drag into rotation.
                    float distToLine = (float) UtilMath.distPointToLine(new Vec2f(xViewPres, yViewPres), mTouchDownDiagP1,
                            mTouchDownDiagP2) * mViewMatrixS;
                    if (mOutsideToolRotateEnabled || !(distToLine > mMinDistToStartRot)) {
                        onTouchMoveToolScale(xViewPres, yViewPres);
                        break;
                    }

                    // Ends the scale and restarts from the current point as a rotation around the
                    // area center, so the angle begins at zero.
                    mListenerTools.onScaleEnd(mObjSelected.getId());
                    mTouchDownXView = xViewPres;
                    mTouchDownYView = yViewPres;
                    mTouchDownPivotX = mObjSelected.getLeft() + mObjSelected.getWidth() / 2f;
                    mTouchDownPivotY = mObjSelected.getTop() + mObjSelected.getHeight() / 2f;
                    mInvertRotation = (xViewPres > mTouchDownPivotX && yViewPres > mTouchDownPivotY) ||
                            (xViewPres < mTouchDownPivotX && yViewPres < mTouchDownPivotY);
                    mListenerTools.onRotateStart(mObjSelected.getId());
                    setToolMode(ToolMode.SEL_AREA_ROTATE);
                    setIsEditing(true);

                    mLastRotation = mObjSelected.getRotation();
                    mLastRotation = mObjSelected.getRotation();
                }
                break;
            case SEL_AREA_SCALE_TOP:
            case SEL_AREA_SCALE_LEFT:
            case SEL_AREA_SCALE_RIGHT:
            case SEL_AREA_SCALE_BOTTOM:
                if (mScaleStartPoint.sub(new Vec2f(xViewPres, yViewPres)).length() > mScaleMoveThreshold) {
                    mScaleStartPoint = new Vec2f(Float.MIN_VALUE, Float.MIN_VALUE); // start only once scaling
                    onTouchMoveToolScale(xViewPres, yViewPres);
                }
                break;

            case SEL_AREA_ROTATE:
                // The first move beyond the slop only enters edit mode and records the start
                // rotation; the area turns from the next move on.
                if (!mIsInToolEditMode) {
                    setIsEditing(checkIfEditMode(mTouchDownXView, mTouchDownYView, xViewPres, yViewPres));
                    if (mIsInToolEditMode) {
                        mLastRotation = mObjSelected.getRotation();
                    }
                    break;
                }

                // Angle swept around the pivot from the down point to the finger; added to the
                // start rotation, its sign set by the down quadrant, then snapped to 90° steps,
                // pushed off solid areas and sent.
                float phi = (float) UtilMath.getAgle(mTouchDownPivotX,
                        mTouchDownPivotY,
                        mTouchDownXView,
                        mTouchDownYView,
                        xViewPres,
                        yViewPres);

                dispatchRotationSet(avoidSolidAreasByRotating(snapEveryAngle(mLastRotation + (!mInvertRotation ? -phi : phi))));
                break;
            case SEL_AREA_MOVE:
                if (!mIsInToolEditMode) {
                    setIsEditing(checkIfEditMode(mTouchDownXView, mTouchDownYView, xViewPres, yViewPres));
                    break;
                }

                // Absolute new top-left: start position plus finger delta, so a start left of 100
                // with the finger moved from 300 to 340 gives 140.
                float xLeft = mLastObjSelLeft + xViewPres - mTouchDownXView;
                float yTop = mLastObjSelTop + yViewPres - mTouchDownYView;
                IMatrix m = mTmpMatrix1;

                if (mEnabledSnappingBorders) {
                    RefFloat rfl = new RefFloat(xLeft);
                    RefFloat rft = new RefFloat(yTop);

                    // The snap controller may pull the position onto guides first; the border snap
                    // then tests the area's rotated bounds at that position.
                    mSnapController.moveToSnap(getProjectGroupId(), mViewMatrixS, mObjSelected,
                            rfl, rft);

                    xLeft = rfl.get();
                    yTop = rft.get();

                    xObjPres = xLeft;
                    yObjPres = yTop;
                    float xPrj = xLeft;
                    float yPrj = yTop;

                    mTmpPointValues[0] = xObjPres;
                    mTmpPointValues[1] = yObjPres;

                    m.setTranslate(xPrj, yPrj);
                    m.postRotate(mObjSelected.getRotation(), xPrj + mObjSelected.getWidth() / 2f,
                            yPrj + mObjSelected.getHeight() / 2f);

                    RectF r = mTmpRectF;
                    r.set(0, 0, mObjSelected.getWidth(), mObjSelected.getHeight());
                    m.mapRect(r);

                    // borderSnap_move adjusts mTmpPointValues in place; a move that leaves every
                    // border resets the snap counter.
                    if (borderSnap_move(mTmpPointValues, r, mObjSelected)) {
                        dispatchSnapBorder();
                    } else {
                        dispatchUnSnapBorder();
                    }

                    avoidSolidAreasByMoving(mTmpPointValues);
                    xLeft = mTmpPointValues[0];
                    yTop = mTmpPointValues[1];
                }

                mListenerTools.onMoveSet(mObjSelected.getId(), xLeft, yTop);
                break;
            case VIEW_CUSTOM:
                Vec2f snapped = snapToCustomLines(xViewPres, yViewPres);
                // When the custom tool gives up the drag, the stored down event is replayed into
                // the view detector so panning starts from the original down point.
                if (!onTouchMoveViewToolCustom(snapped.x, snapped.y)) {
                    setToolMode(ToolMode.VIEW_VIEW);
                    MotionEvent me2 = MotionEvent.obtainNoHistory(mTouchDownMotionEvent);
                    // restart the view gesture from the original down event
                    me2.setAction(MotionEvent.ACTION_DOWN);
                    mGDviewMatrix.onTouchEvent(me2);
                    me2.recycle();
                }

                break;
        }

    }

    /**
     * Only for solid areas. Returns the requested rotation if the rotated corners stay inside
     * getFullRectSafe() and touch no other solid area. Otherwise it searches nearby rotations,
     * up to half a turn each way, until one collides with nothing, else keeps the current rotation.
     */
    private float avoidSolidAreasByRotating(float rotatedRotation) {
        if (!mObjSelected.getMarkerHelper().isSolid()) {
            return rotatedRotation;
        }
        float[] pointsToCheck = new float[8];
        RectF safeArea = getFullRectSafe();
        IMatrix checkMatrix = mTmpMatrix1;
        float checkRotation = rotatedRotation;
        float changeRotationBy = 0.1f;

        checkMatrix.setRotate(checkRotation, mObjSelected.getLeft() + mObjSelected.getWidth() / 2f,
                mObjSelected.getTop() + mObjSelected.getHeight() / 2f);
        pointsToCheck[0] = mObjSelected.getLeft();
        pointsToCheck[1] = mObjSelected.getTop();
        pointsToCheck[2] = mObjSelected.getLeft() + mObjSelected.getWidth();
        pointsToCheck[3] = mObjSelected.getTop();
        pointsToCheck[4] = mObjSelected.getLeft();
        pointsToCheck[5] = mObjSelected.getTop() + mObjSelected.getHeight();
        pointsToCheck[6] = mObjSelected.getLeft() + mObjSelected.getWidth();
        pointsToCheck[7] = mObjSelected.getTop() + mObjSelected.getHeight();
        checkMatrix.mapPoints(pointsToCheck);

        boolean collisionDetected = isAreaCollidingWithPlane(pointsToCheck, false);
        List<Area> intersectingAreas = getIntersectingAreasSolid(mObjSelected, pointsToCheck);
        for (int i = 0; i < 8; i += 2) {
            if (pointsToCheck[i] < safeArea.left || pointsToCheck[i] > safeArea.right) {
                collisionDetected = true;
                break;
            }
            if (pointsToCheck[i + 1] < safeArea.top || pointsToCheck[i + 1] > safeArea.bottom) {
                collisionDetected = true;
                break;
            }
        }
        if (!collisionDetected && intersectingAreas.isEmpty()) {
            return checkRotation;
        } else {
            while (true) {
                boolean collisionDetectedOnNew = true;
                while (collisionDetectedOnNew) {
                    checkRotation += changeRotationBy;
                    // The step grows by 0.1 in size and flips sign each time, which gives the
                    // alternating search.
                    changeRotationBy = changeRotationBy < 0 ? -(float) (changeRotationBy - 0.1) : -(float) (changeRotationBy + 0.1);
                    // Half a turn each way covers every angle; nothing free was found.
                    if (Math.abs(checkRotation - rotatedRotation) > 180f) {
                        return mObjSelected.getRotation();
                    }
                    checkMatrix.setRotate(checkRotation, mObjSelected.getLeft() + mObjSelected.getWidth() / 2f,
                            mObjSelected.getTop() + mObjSelected.getHeight() / 2f);
                    pointsToCheck[0] = mObjSelected.getLeft();
                    pointsToCheck[1] = mObjSelected.getTop();
                    pointsToCheck[2] = mObjSelected.getLeft() + mObjSelected.getWidth();
                    pointsToCheck[3] = mObjSelected.getTop();
                    pointsToCheck[4] = mObjSelected.getLeft();
                    pointsToCheck[5] = mObjSelected.getTop() + mObjSelected.getHeight();
                    pointsToCheck[6] = mObjSelected.getLeft() + mObjSelected.getWidth();
                    pointsToCheck[7] = mObjSelected.getTop() + mObjSelected.getHeight();
                    checkMatrix.mapPoints(pointsToCheck);

                    boolean hadIntersectionAtNewPosition = false;
                    for (Area intersectingArea : intersectingAreas) {
                        UtilArea.getAreaConverted(intersectingArea, mTmpRectValues1, checkMatrix);
                        if (UtilMath.areRectsColliding(mTmpRectValues1, pointsToCheck)) {
                            hadIntersectionAtNewPosition = true;
                            break;
                        }
                    }
                    collisionDetectedOnNew = isAreaCollidingWithPlane(pointsToCheck, hadIntersectionAtNewPosition);
                }
                //If new Area has no intersection at all, then rotation is ok and we can return otherwise the loop restarts
                List<Area> newIntersectingAreas = getIntersectingAreasSolid(mObjSelected, pointsToCheck);
                if (newIntersectingAreas.isEmpty()) {
                    return checkRotation;
                //Else add the new intersections to already known ones to ensure that no area is moved over
                } else {
                    intersectingAreas.addAll(newIntersectingAreas);
                }
            }
        }
    }

    /**
     * Despite the name, tests the four corner points against the safe rect; the flag passed in is
     * kept when all corners lie inside.
     */
    protected boolean isAreaCollidingWithPlane(float[] areaSides, boolean intersectionDetected) {
        RectF safeArea = getFullRectSafe();
        for (int i = 0; i < 8; i += 2) {
            if (areaSides[i] < safeArea.left || areaSides[i] > safeArea.right) {
                intersectionDetected = true;
                break;
            }
            if (areaSides[i + 1] < safeArea.top || areaSides[i + 1] > safeArea.bottom) {
                intersectionDetected = true;
                break;
            }
        }
        return intersectionDetected;
    }

    /**
     * Adjusts a requested top-left so a solid area stays inside the safe rect and off other solid
     * areas. First each corner that sticks out pushes the whole area back; then, if it still
     * collides, nearby positions are searched, otherwise the clamped position is used.
     */
    private void avoidSolidAreasByMoving(float[] positionToMove) {
        if (!mObjSelected.getMarkerHelper().isSolid()) {
            return;
        }
        boolean collisionDetected;
        float[] pointsToCheck = new float[8];
        RectF safeArea = getFullRectSafe();
        float startPositionX = positionToMove[0];
        float startPositionY = positionToMove[1];
        float positionX = startPositionX;
        float positionY = startPositionY;
        IMatrix checkMatrix = mTmpMatrix1;
        checkMatrix.setRotate(mObjSelected.getRotation(), mObjSelected.getWidth() / 2f + positionX,
                mObjSelected.getHeight() / 2f + positionY);
        pointsToCheck[0] = positionX;
        pointsToCheck[1] = positionY;
        pointsToCheck[2] = mObjSelected.getWidth() + positionX;
        pointsToCheck[3] = positionY;
        pointsToCheck[4] = positionX;
        pointsToCheck[5] = mObjSelected.getHeight() + positionY;
        pointsToCheck[6] = mObjSelected.getWidth() + positionX;
        pointsToCheck[7] = mObjSelected.getHeight() + positionY;
        checkMatrix.mapPoints(pointsToCheck);
        for (int i = 0; i < 8; i += 2) {
            if (pointsToCheck[i] < safeArea.left) {
                positionX += safeArea.left - pointsToCheck[i];
                // Every push moves all four corners, so later corners are tested at the already
                // corrected position.
                movePoints(pointsToCheck, safeArea.left - pointsToCheck[i], 0);
            } else if (pointsToCheck[i] > safeArea.right) {
                positionX += safeArea.right - pointsToCheck[i];
                movePoints(pointsToCheck, safeArea.right - pointsToCheck[i], 0);
            }
            if (pointsToCheck[i + 1] < safeArea.top) {
                positionY += safeArea.top - pointsToCheck[i + 1];
                movePoints(pointsToCheck, 0, safeArea.top - pointsToCheck[i + 1]);
            } else if (pointsToCheck[i + 1] > safeArea.bottom) {
                positionY += safeArea.bottom - pointsToCheck[i + 1];
                movePoints(pointsToCheck, 0, safeArea.bottom - pointsToCheck[i + 1]);
            }
        }
        List<Area> intersectingAreas = getIntersectingAreasSolid(mObjSelected, pointsToCheck);
        collisionDetected = !intersectingAreas.isEmpty();

        if (!collisionDetected) {
            positionToMove[0] = positionX;
            positionToMove[1] = positionY;
            return;
        }
        // The search starts from the area's current position, not from the requested one, and
        // keeps it if no free spot is found.
        float bestX = mObjSelected.getLeft();
        float bestY = mObjSelected.getTop();
        float movedBestX = bestX;
        float movedBestY = bestY;

        float directionToTargetX = positionX - mObjSelected.getLeft();
        float directionToTargetY = positionY - mObjSelected.getTop();
        Vec2f vectorToRing = new Vec2f(directionToTargetX, directionToTargetY);
        vectorToRing.normalizeEqual();
        Vec2f vectorToCentre = new Vec2f(-vectorToRing.getX(), -vectorToRing.getY());
        Vec2f ringRight = new Vec2f(-vectorToRing.getY(), vectorToRing.getX());
        Vec2f ringLeft = new Vec2f(vectorToRing.getY(), -vectorToRing.getX());

        // Eight directions: toward the target, its two diagonals, both sideways directions, back
        // toward the current position and their diagonals.
        Vec2f[] possibleDirections = new Vec2f[]{
                vectorToRing, vectorToRing.add(ringLeft).normalize(), ringLeft,
                vectorToCentre.add(ringLeft).normalize(), vectorToCentre, vectorToCentre.add(ringRight)
                .normalize(), ringRight, vectorToRing.add(ringRight).normalize()
        };

        float bestDistance = Float.MAX_VALUE;
        float bestDistanceSoFar = Float.MAX_VALUE;

        int radius = 1;
        // search on growing rings while nothing free was found or the result still improves
        while (collisionDetected || bestDistance < bestDistanceSoFar) {
            // adopt the improved position
            if (bestDistance < bestDistanceSoFar) {
                bestX = movedBestX;
                bestDistanceSoFar = bestDistance;
                bestY = movedBestY;
            }
            collisionDetected = true;
            for (Vec2f direction : possibleDirections) {
                Vec2f targetPosition = direction.mul(radius);
                float targetPositionX = mObjSelected.getLeft() + targetPosition.getX();
                float targetPositionY = mObjSelected.getTop() + targetPosition.getY();
                checkMatrix.setRotate(mObjSelected.getRotation(), mObjSelected.getWidth() / 2f + targetPositionX,
                        mObjSelected.getHeight() / 2f + targetPositionY);
                pointsToCheck[0] = targetPositionX;
                pointsToCheck[1] = targetPositionY;
                pointsToCheck[2] = mObjSelected.getWidth() + targetPositionX;
                pointsToCheck[3] = targetPositionY;
                pointsToCheck[4] = targetPositionX;
                pointsToCheck[5] = mObjSelected.getHeight() + targetPositionY;
                pointsToCheck[6] = mObjSelected.getWidth() + targetPositionX;
                pointsToCheck[7] = mObjSelected.getHeight() + targetPositionY;
                checkMatrix.mapPoints(pointsToCheck);
                for (int i = 0; i < 8; i += 2) {
                    if (pointsToCheck[i] < safeArea.left) {
                        targetPositionX += safeArea.left - pointsToCheck[i];
                        movePoints(pointsToCheck, safeArea.left - pointsToCheck[i], 0);
                    } else if (pointsToCheck[i] > safeArea.right) {
                        targetPositionX += safeArea.right - pointsToCheck[i];
                        movePoints(pointsToCheck, safeArea.right - pointsToCheck[i], 0);
                    }
                    if (pointsToCheck[i + 1] < safeArea.top) {
                        targetPositionY += safeArea.top - pointsToCheck[i + 1];
                        movePoints(pointsToCheck, 0, safeArea.top - pointsToCheck[i + 1]);
                    } else if (pointsToCheck[i + 1] > safeArea.bottom) {
                        targetPositionY += safeArea.bottom - pointsToCheck[i + 1];
                        movePoints(pointsToCheck, 0, safeArea.bottom - pointsToCheck[i + 1]);
                    }
                }

                List<Area> intersectingAreasNew = getIntersectingAreasSolid(mObjSelected, pointsToCheck);

                if (intersectingAreasNew.isEmpty()) {
                    float tempDistance = new Vec2f(targetPositionX - startPositionX, targetPositionY - startPositionY).length();
                    if (tempDistance < bestDistance) {
                        bestDistance = tempDistance;
                        movedBestX = targetPositionX;
                        movedBestY = targetPositionY;
                    }
                    collisionDetected = false;
                }
            }
            radius++;
            if (radius > 25) {
                break;
            }
        }
        positionToMove[0] = bestX;
        positionToMove[1] = bestY;

    }

    /**
     * Shifts every x,y pair of the array by the same delta.
     */
    private void movePoints(float[] pointArray, float deltaX, float deltaY) {
        for (int i = 0; i < pointArray.length; i += 2) {
            pointArray[i] += deltaX;
            pointArray[i + 1] += deltaY;
        }
    }

    /**
     * Collects other solid areas of the same parent group whose rect collides with the given
     * corners; ids are compared, so the area itself is always skipped. A null rect is replaced by
     * the area's own converted rect.
     */
    private List<Area> getIntersectingAreasSolid(Area solidArea, float[] inscribingRect) {
        Group group = solidArea.getParentGroup();
        List<Area> areas = group.getSortedAreas();
        List<Area> intersections = new ArrayList<>();

        if (inscribingRect == null) {
            inscribingRect = mTmpRectValues1;
            UtilArea.getAreaConverted(solidArea, inscribingRect, mTmpMatrix1);
        }
        for (Area checkingArea : areas) {
            if (checkingArea.getId().equals(solidArea.getId())) {
                continue;
            }
            if (checkingArea.getMarkerHelper().isSolid() &&
                    UtilMath.areRectsColliding(inscribingRect, UtilArea.getAreaConverted(checkingArea,
                            mTmpRectValues2, mTmpMatrix1))) {
                intersections.add(checkingArea);
            }
        }
        return intersections;
    }

    /**
     * Snaps a point to the nearest custom line within mSnapDistance/S. With a line at 100, offset
     * 5, b 6 and x 108, diff is 3, so x becomes 105. b is shared, so after an x snap with diff 3
     * the y snap needs a diff below 3.
     */
    private Vec2f snapToCustomLines(float xViewPres, float yViewPres) {
        float b = mSnapDistance / mViewMatrixS;
        Iterator<Float> custLnIterator;

        float xPrj = xViewPres;
        float yPrj = yViewPres;

        if (mCustomSnapLinesV != null) {
            custLnIterator = mCustomSnapLinesV.iterator();
            while (custLnIterator.hasNext()) {
                Float x = custLnIterator.next();
                float diff = Math.abs(
                        (xViewPres - x) - mSnapOffsetX
                );
                if (diff < b) {
                    xPrj = x + mSnapOffsetX;
                    b = diff;
                }
            }
        }

        if (mCustomSnapLinesH != null) {
            custLnIterator = mCustomSnapLinesH.iterator();
            while (custLnIterator.hasNext()) {
                Float y = custLnIterator.next();
                float diff = Math.abs(
                        (yViewPres - y) - mSnapOffsetY
                );
                if (diff < b) {
                    yPrj = y + mSnapOffsetY;
                    b = diff;
                }
            }
        }

        return new Vec2f(xPrj, yPrj);
    }

    /**
     * Counts each snap and notifies the listener at once.
     */
    private void dispatchSnapBorder() {
        mSnapBorderCounter++;
        mListenerSnapping.onSnapBorder();
    }

    private void dispatchUnSnapBorder() {
        mSnapBorderCounter = 0;
    }

    /**
     * Turns a scale-handle move into a new area size. With snapping on and the rotation a multiple
     * of 90°, the finger is first snapped: corners along the diagonal, sides per axis. The point
     * is then mapped into area space, and the delta from the handle becomes the new width and
     * height.
     */
    private void onTouchMoveToolScale(float xViewPres, float yViewPres) {
        float[] p = mTmpPointValues;

        if (mEnabledSnappingBorders) {
            p = mTmpPointValues;

            // Only axis-aligned areas snap; rotation -90 gives 270 % 90 = 0, while 45 skips
            // snapping.
            if ((mObjSelected.getRotation() + 360) % 360 % 90 == 0) {

                if (isToolModeScaleProportional()) {
                    Vec2f baseFixed = null;
                    Vec2f baseMoving = null;
                    switch (mToolMode.type) {
                        case SEL_AREA_SCALE_TOPLEFT:
                            baseFixed = new Vec2f(mObjSelected.getLeft() + mObjSelected.getWidth(),
                                    mObjSelected.getTop() + mObjSelected.getHeight());
                            baseMoving = new Vec2f(mObjSelected.getLeft(), mObjSelected.getTop());
                            break;
                        case SEL_AREA_SCALE_TOPRIGHT:
                            baseFixed = new Vec2f(mObjSelected.getLeft(),
                                    mObjSelected.getTop() + mObjSelected.getHeight());
                            baseMoving = new Vec2f(mObjSelected.getLeft() + mObjSelected.getWidth(),
                                    mObjSelected.getTop());
                            break;
                        case SEL_AREA_SCALE_BOTTOMLEFT:
                            baseFixed = new Vec2f(mObjSelected.getLeft() + mObjSelected.getWidth(),
                                    mObjSelected.getTop());
                            baseMoving = new Vec2f(mObjSelected.getLeft(),
                                    mObjSelected.getTop() + mObjSelected.getHeight());
                            break;
                        case SEL_AREA_SCALE_BOTTOMRIGHT:
                            baseFixed = new Vec2f(mObjSelected.getLeft(), mObjSelected.getTop());
                            baseMoving = new Vec2f(mObjSelected.getLeft() + mObjSelected.getWidth(),
                                    mObjSelected.getTop() + mObjSelected.getHeight());
                            break;
                    }
                    Matrix rotationMatrix = new Matrix();
                    rotationMatrix.preRotate(mObjSelected.getRotation(),
                            mObjSelected.getLeft() + mObjSelected.getWidth() / 2f,
                            mObjSelected.getTop() + mObjSelected.getHeight() / 2f);

                    // Both base corners are rotated by the area rotation so the snap controller
                    // sees their real view positions.
                    for (Vec2f value : new Vec2f[]{baseFixed, baseMoving}) {
                        float[] floats = new float[]{value.x, value.y};
                        rotationMatrix.mapPoints(floats);
                        value.x = floats[0];
                        value.y = floats[1];
                    }

                    RefFloat rfl = new RefFloat(xViewPres);
                    RefFloat rft = new RefFloat(yViewPres);

                    mSnapController.scaleCornerToSnap(getProjectGroupId(), mObjSelected.getId(), mViewMatrixS, baseFixed,
                            baseMoving, rfl, rft);

                    float xLeft = rfl.get();
                    float yTop = rft.get();


                    p[0] = xLeft;
                    p[1] = yTop;

                    // A second pass runs after a snap; if it still moves the point, the corner is
                    // pushed outward onto the bleed line.
                    float adjusted = borderSnap_scale_corners(p);
                    if (adjusted > 0) {
                        dispatchSnapBorder();
                        adjusted = borderSnap_scale_corners(p);
                    }
                    if (adjusted > 0) { //Enlarge, in case enlarging is the only way to reach the border
                        borderSnap_scale_corners_justEnlarge(p);
                    }
                    xViewPres = p[0];
                    yViewPres = p[1];
                }

                if (isToolModeScaleUnproportional()) {

                    RefFloat rfl = new RefFloat(xViewPres);
                    RefFloat rft = new RefFloat(yViewPres);

                    mSnapController.scaleSideToSnap(getProjectGroupId(), mObjSelected.getId(), mViewMatrixS,
                            rfl, rft);

                    float xLeft = rfl.get();
                    float yTop = rft.get();


                    p[0] = xLeft;
                    p[1] = yTop;

                    boolean adjusted = borderSnap_scale_sides(p);
                    if (adjusted) {
                        dispatchSnapBorder();
                    }
                    xViewPres = p[0];
                    yViewPres = p[1];
                }
            }

        }

        p = mTmpPointValues = convertViewToObjSel(xViewPres, yViewPres);
        float xObjPres = p[0];
        float yObjPres = p[1];

        float dx = 0;
        float dy = 0;

        // Left and top handles invert the delta so dragging outward grows the area; side handles
        // pin the other coordinate to the handle so the slop test sees only movement along their
        // axis.
        switch (mToolMode.type) {
            case SEL_AREA_SCALE_TOPLEFT:
                dx = -xObjPres + mTouchDownXObj;
                dy = -yObjPres + mTouchDownYObj;

                break;
            case SEL_AREA_SCALE_TOP:
                dx = 0;
                dy = -yObjPres + mTouchDownYObj;

                xObjPres = mTouchDownXObj;
                break;
            case SEL_AREA_SCALE_TOPRIGHT:
                dx = xObjPres - mTouchDownXObj;
                dy = -yObjPres + mTouchDownYObj;

                break;
            case SEL_AREA_SCALE_LEFT:
                dx = -xObjPres + mTouchDownXObj;
                dy = 0;

                yObjPres = mTouchDownYObj;
                break;
            case SEL_AREA_SCALE_RIGHT:
                dx = xObjPres - mTouchDownXObj;
                dy = 0;

                yObjPres = mTouchDownYObj;
                break;
            case SEL_AREA_SCALE_BOTTOMLEFT:
                dx = -xObjPres + mTouchDownXObj;
                dy = yObjPres - mTouchDownYObj;

                break;
            case SEL_AREA_SCALE_BOTTOM:
                dx = 0;
                dy = yObjPres - mTouchDownYObj;

                xObjPres = mTouchDownXObj;
                break;
            case SEL_AREA_SCALE_BOTTOMRIGHT:
                dx = xObjPres - mTouchDownXObj;
                dy = yObjPres - mTouchDownYObj;

                break;
        }

        // The first move beyond the slop only records start size and inner matrix and sends
        // onScaleStart; resizing begins with the next move.
        if (!mIsInToolEditMode) {
            setIsEditing(checkIfEditMode(mTouchDownXObj, mTouchDownYObj, xObjPres, yObjPres));
            if (mIsInToolEditMode) {
                mLastObjSelWidth = mObjSelected.getWidth();
                mLastObjSelHeight = mObjSelected.getHeight();

                if (mObjSelected.hasAbstraction(AreaImage.class)) {
                    mObjSelected.getAbstraction(AreaImage.class).getImageMatrix(mLastObjSelInnerMatrixValues);
                } else if (mObjSelected.hasAbstraction(AreaHtml.class)) {
                    mObjSelected.getAbstraction(AreaHtml.class).getInnerMatrix(mLastObjSelInnerMatrixValues);
                }
                mListenerTools.onScaleStart(mObjSelected.getId());
            }
            return;
        }

        // Reduces the drag to b = (dy + dx·a)/(a + 1/a) with a = W/H, giving dx = b and dy = b/a.
        // For 200 by 100 and a drag of (20, 0), b = 40/2.5 = 16, so the new size is 216 by 108. A
        // zero b becomes 1, so no movement still adds one unit.
        if (isToolModeScaleProportional()) {
            // keep the aspect ratio: project the movement onto the diagonal
            float a = mLastObjSelWidth / mLastObjSelHeight;
            float c_square = a * a + 1;
            float c = (float) Math.sqrt(c_square);

            float b = (dy + dx * mLastObjSelWidth / mLastObjSelHeight) / ((mLastObjSelWidth /
                    mLastObjSelHeight) + (mLastObjSelHeight / mLastObjSelWidth));
            if (b == 0) {
                b = 1;
            }
            float f = mLastObjSelHeight / mLastObjSelWidth;
            float dy2 = f * b;
            float dy3 = (float) Math.sqrt(b * b + dy2 * dy2);

            dy = dy3 * (b / Math.abs(b)) / c;
            dx = a * dy;
        }

        float lwe = mLastObjSelWidth + dx;
        float lhe = mLastObjSelHeight + dy;

        float minSizeArea = getAreaMinSize();
        float maxSizeArea = getAreaMaxSize();


        // Clamping keeps the ratio of the current area size; width is tested again after the
        // height fix because that fix may push width below the minimum.
        if (isToolModeScaleProportional()) {
            if (lwe < minSizeArea) {
                lwe = minSizeArea;
                lhe = mObjSelected.getHeight() * minSizeArea / mObjSelected.getWidth();
            }
            if (lhe < minSizeArea) {
                lhe = minSizeArea;
                lwe = mObjSelected.getWidth() * minSizeArea / mObjSelected.getHeight();
            }
            if (lwe < minSizeArea) {
                lwe = minSizeArea;
                lhe = mObjSelected.getHeight() * minSizeArea / mObjSelected.getWidth();
            }
            if (lwe > maxSizeArea) {
                lwe = maxSizeArea;
                lhe = mObjSelected.getHeight() * maxSizeArea / mObjSelected.getWidth();
            }
            if (lhe > maxSizeArea) {
                lhe = maxSizeArea;
                lwe = mObjSelected.getWidth() * maxSizeArea / mObjSelected.getHeight();
            }
            if (lwe > maxSizeArea) {
                lwe = maxSizeArea;
                lhe = mObjSelected.getHeight() * maxSizeArea / mObjSelected.getWidth();
            }
        }

        setNewSize(checkMinMaxSize(lwe),
                checkMinMaxSize(lhe));
    }

    /**
     * @return area max size.
     */
    private float getAreaMaxSize() {
        float padding = 100f / mViewMatrixS;
        return Math.max(getFullRectBleed().width(), getFullRectBleed().height()) + padding;
    }

    /**
     * Clamps each side separately between the minimum and maximum area size.
     */
    private float checkMinMaxSize(float size) {

        return Math.min(Math.max(size, getAreaMinSize()), getAreaMaxSize());
    }

    /**
     * Sends the new size with a top-left chosen so the opposite edge or corner stays fixed under
     * rotation: the anchor offset is rotated around the old center and the origin around the new
     * one. At rotation 0 a top-left drag from 200 by 100 to 216 by 108 moves left by 16 and top by
     * 8. Corners scale the start inner matrix from the origin, top and left handles shift it,
     * right and bottom keep it.
     */
    private void setNewSize(float lw, float lh) {
        float lxAnchor;
        float lyAnchor;
        mTmpPointValues[0] = 0;
        mTmpPointValues[1] = 0;

        float scaleFactor;
        IMatrix m = mTmpMatrix1;
        switch (mToolMode.type) {
            case SEL_AREA_SCALE_TOPLEFT:
                lxAnchor = mObjSelected.getWidth() - lw;
                lyAnchor = mObjSelected.getHeight() - lh;
                mTmpPointValues[0] = lxAnchor;
                mTmpPointValues[1] = lyAnchor;

                scaleFactor = lw / mLastObjSelWidth;
                m.setValues(mLastObjSelInnerMatrixValues);
                m.postScale(scaleFactor, scaleFactor, 0, 0);
                break;
            case SEL_AREA_SCALE_TOP:
                lyAnchor = mObjSelected.getHeight() - lh;
                mTmpPointValues[1] += lyAnchor;

                m.setValues(mLastObjSelInnerMatrixValues);
                m.postTranslate(0, -mLastObjSelHeight + lh);
                break;
            case SEL_AREA_SCALE_TOPRIGHT:
                lyAnchor = mObjSelected.getHeight() - lh;
                mTmpPointValues[1] += lyAnchor;

                scaleFactor = lw / mLastObjSelWidth;
                m.setValues(mLastObjSelInnerMatrixValues);
                m.postScale(scaleFactor, scaleFactor, 0, 0);
                break;
            case SEL_AREA_SCALE_LEFT:
                lxAnchor = mObjSelected.getWidth() - lw;
                mTmpPointValues[0] += lxAnchor;

                m.setValues(mLastObjSelInnerMatrixValues);
                m.postTranslate(-mLastObjSelWidth + lw, 0);
                break;
            case SEL_AREA_SCALE_RIGHT:
                m.setValues(mLastObjSelInnerMatrixValues);
                break;
            case SEL_AREA_SCALE_BOTTOMLEFT:
                lxAnchor = mObjSelected.getWidth() - lw;
                mTmpPointValues[0] += lxAnchor;

                scaleFactor = lw / mLastObjSelWidth;
                m.setValues(mLastObjSelInnerMatrixValues);
                m.postScale(scaleFactor, scaleFactor, 0, 0);
                break;
            case SEL_AREA_SCALE_BOTTOM:
                m.setValues(mLastObjSelInnerMatrixValues);
                break;
            case SEL_AREA_SCALE_BOTTOMRIGHT:
                scaleFactor = lw / mLastObjSelWidth;
                m.setValues(mLastObjSelInnerMatrixValues);
                m.postScale(scaleFactor, scaleFactor, 0, 0);
                break;
        }

        IMatrix rotMatrix = mTmpMatrix2;
        rotMatrix.setRotate(mObjSelected.getRotation(), mObjSelected.getWidth() / 2f, mObjSelected.getHeight() / 2f);
        rotMatrix.mapPoints(mTmpPointValues);
        float xRotated = mTmpPointValues[0];
        float yRotated = mTmpPointValues[1];

        mTmpPointValues[0] = 0;
        mTmpPointValues[1] = 0;
        rotMatrix.setRotate(mObjSelected.getRotation(), lw / 2f, lh / 2f);
        rotMatrix.mapPoints(mTmpPointValues);
        float lxRotatedCenterMove = xRotated - mTmpPointValues[0];
        float lyRotatedCenterMove = yRotated - mTmpPointValues[1];

        if (mObjSelected.hasAbstraction(AreaImage.class) && !mObjSelected.getAbstraction(AreaImage.class).isEmpty()) {
            mUtilInnerMatrix.fitMatrix(m, lw, lh, getObjSelImgSize());
        }

        m.getValues(mTmpMatrixValuesA);
        mListenerTools.onScale(mObjSelected.getId(), lw, lh, mObjSelected.getLeft()
                + lxRotatedCenterMove, mObjSelected.getTop() + lyRotatedCenterMove, mTmpMatrixValuesA);
    }

    private boolean isToolModeScaleProportional() {
        return isToolModeScaleProportional(mToolMode);
    }

    private boolean isToolModeScaleProportional(ToolMode toolMode) {
        return toolMode == ToolMode.SEL_AREA_SCALE_TOPLEFT ||
                toolMode == ToolMode.SEL_AREA_SCALE_TOPRIGHT ||
                toolMode == ToolMode.SEL_AREA_SCALE_BOTTOMLEFT ||
                toolMode == ToolMode.SEL_AREA_SCALE_BOTTOMRIGHT;
    }

    private boolean isToolModeScaleUnproportional() {
        return isToolModeScaleUnproportional(mToolMode);
    }

    private boolean isToolModeScaleUnproportional(ToolMode toolMode) {
        return toolMode == ToolMode.SEL_AREA_SCALE_TOP ||
                toolMode == ToolMode.SEL_AREA_SCALE_RIGHT ||
                toolMode == ToolMode.SEL_AREA_SCALE_LEFT ||
                toolMode == ToolMode.SEL_AREA_SCALE_BOTTOM;
    }

    private boolean isToolModeScale(ToolMode toolMode) {
        return isToolModeScaleProportional(toolMode) || isToolModeScaleUnproportional(toolMode);
    }

    /**
     * Can be blocking on long processing time!
     */
    private Dimension getObjSelImgSize() {
        if (mObjSelectedImageSize == null && mImagePreviewsCallbacks != null) {
            try {
                Task.create(Exec.inBackground(), () -> {
                    mObjSelectedImageSize = mImagePreviewsCallbacks.getImageSizeOf(mObjSelected);
                    return Result.none();
                }).await();
            } catch (Throwable e) {
                Log.e(getClass(), e);
            }
        }

        return mObjSelectedImageSize;
    }


    private void dispatchRotationEnd() {
        mListenerTools.onRotateEnd(mObjSelected.getId());
    }

    private void dispatchRotationSet(float rotation) {
        mListenerTools.onRotateSet(mObjSelected.getId(), rotation);
    }

    /**
     * Finishes a gesture: removes the delayed checks, clears snap guides and reports the snap
     * count. A consumed tool then only clears the mark. Otherwise the up is a tap: tapping the
     * marked area selects it or clicks the selection; tapping empty space deselects; with no
     * selection, a tap beside the project fires a side click when down and up are on the same
     * side.
     */
    private void onTouchUpOrCancel(float x, float y) {
        if (mRunCheckSwap != null) {
            mHandler.removeCallbacks(mRunCheckSwap);
            mRunCheckSwap = null;
        }
        if (mRunCheckScale != null) {
            mHandler.removeCallbacks(mRunCheckScale);
            mRunCheckScale = null;
        }
        mAreaSwapSource = null;

        mSnapController.clearSnaps();
        if (mSnapBorderCounter > 0 && mListenerSnapping != null) {
            mListenerSnapping.onSnappedBorder(mSnapBorderCounter);
        }

        if (mToolMode != ToolMode.NONE && onTouchUpTool(x, y)) {
            if (mObjMarked != null) {
                mListenerTouchEngine.onRemMark(mObjMarked.getId());
                mObjMarkedLast = mObjMarked;
                mObjMarked = null;
            }
            return;
        }
        if (mObjMarked != null) {
            mListenerTouchEngine.onRemMark(mObjMarked.getId());

            Area objPicked = pickAreaOnTop(x, y, mFilterDefaultPick);
            if ((objPicked == mObjMarked)) {
                if (objPicked != mObjSelected) {
                    dispatchSelect(objPicked);
                } else {
                    mListenerTouchEngine.onClickSelected(mObjMarked.getId());
                }
            }
            mObjMarkedLast = mObjMarked;
            mObjMarked = null;
        } else if (mToolMode == ToolMode.NONE) {
            Area objPicked = pickAreaOnTop(x, y, mFilterDefaultPick);

            if (mObjSelected != null) {
                if (mObjSelected != objPicked) {
                    dispatchSelect(null);
                }
            } else {
                TouchLoc loc = getDownLoc(x, y);
                if (loc == mTouchDownLoc) {
                    switch (loc) {
                        case LEFT_OF_PRJ:
                            mListenerTouchEngine.onClickLeftOfPrj();
                            break;
                        case RIGHT_OF_PRJ:
                            mListenerTouchEngine.onClickRightOfPrj();
                            break;
                        default:
                            break;
                    }
                }
                mTouchDownLoc = TouchLoc.NONE;
            }
        }
    }

    /**
     * @return true if used tool
     */
    private boolean onTouchUpTool(float x, float y) {
        if (mObjSelected != null &&
                (mObjMarked == mObjSelected || mObjMarked == null)
                && mObjSelected.hasAbstraction(AreaHtml.class) && ((mToolMode == ToolMode.SEL_AREA_SWAP_CONTENT && !mIsInToolEditMode) ||
                mToolMode == ToolMode.UNDECIDED)) {
            mTmpPointValues = convertViewToObjSel(x, y);
            if (containsToolInner(mObjSelected.getWidth(), mObjSelected.getHeight(), mTmpPointValues[0], mTmpPointValues[1])) {
                mToolMode = ToolMode.SEL_AREA_INNER_MATRIX;
                setIsEditing(false);
                mIsInToolEditMode = false;
                mark(null);
            }
        }

        switch (mToolMode.type) {
            case SEL_AREA_SCALE_TOPLEFT:
            case SEL_AREA_SCALE_TOP:
            case SEL_AREA_SCALE_TOPRIGHT:
            case SEL_AREA_SCALE_LEFT:
            case SEL_AREA_SCALE_RIGHT:
            case SEL_AREA_SCALE_BOTTOMLEFT:
            case SEL_AREA_SCALE_BOTTOM:
            case SEL_AREA_SCALE_BOTTOMRIGHT:
                mListenerTools.onScaleEnd(mObjSelected.getId());
                break;
            case SEL_AREA_ROTATE:
                dispatchRotationEnd();
                break;
            case SEL_AREA_MOVE:
                mListenerTools.onMoveEnd(mObjSelected.getId());
                break;
            case VIEW_CUSTOM:
                Vec2f snapped = snapToCustomLines(x, y);
                onTouchUpViewToolCustom(snapped.x, snapped.y);
                break;
            case ANY_AREA_INFO:
                mListenerTools.onAreaInfo(mToolMode.id.isPresent() ? mToolMode.id.get() : mObjSelected.getId());
                break;
            case SEL_AREA_CUSTOM:
                onTouchUpObjToolCustom(mObjSelected.getId());
                break;
            // A swap counts as used only when it was in edit mode and ends over the selected area;
            // otherwise the tap path selects or clicks.
            case SEL_AREA_SWAP_CONTENT:

                if (mIsInToolEditMode) {
                    mListenerTools.onSwapLongPressEnd();
                }

                Area pickedArea = pickAreaOnTop(x, y, mFilterDefaultPick);
                if (!(mObjSelected != null && mIsInToolEditMode
                        && (mObjSelected == null || mObjSelected == pickedArea))) {
                    setToolMode(ToolMode.NONE);
                    return false;
                }
                break;
            case SEL_AREA_INNER_MATRIX:
                Area objMarked = mObjMarked;
                if (objMarked != null) {
                    // Dropping the selected content onto a marked area asks for a swap, or reports
                    // it as not possible; without a target and without a drag it counts as a click
                    // on the selection.
                    if (mObjSelected.getMarkerHelper().isFixedContentSwappable() ||
                            objMarked.getMarkerHelper().isFixedContentSwappable() ||
                            objMarked.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND) ||
                            !innerMatrixSwapAllowed()) {
                        mListenerTools.onSwapInnerMatrixNotPossible(mObjSelected.getId());
                    } else {
                        mListenerTools.onSwapInnerMatrixDoIt(mObjSelected.getId(), objMarked.getId());
                    }
                } else if (!mIsInToolEditMode) {
                    mListenerTouchEngine.onClickSelected(mObjSelected.getId());
                }
                break;
        }

        // The tool-mode listener is notified again after setToolMode, so it can hear NONE twice
        // for one up.
        setToolMode(ToolMode.NONE);
        if (mListenerOnToolModeChanged != null) {
            mListenerOnToolModeChanged.onToolModeChanged(mToolMode);
        }
        return true;
    }

    /**
     * Leaving a swap that is in edit mode ends the long press; NONE also ends editing. The
     * onToolModeChanged hook runs only when a tool-mode listener is set.
     */
    private void setToolMode(ToolMode newMode) {
        if (mToolMode == newMode) {
            return;
        }

        if (mToolMode == ToolMode.SEL_AREA_SWAP_CONTENT && mIsInToolEditMode) {
            mListenerTools.onSwapLongPressEnd();
        }

        mToolMode = newMode;
        if (mToolMode == ToolMode.NONE) {
            setIsEditing(false);
        }

        if (mListenerOnToolModeChanged != null) {
            mListenerOnToolModeChanged.onToolModeChanged(mToolMode);
            onToolModeChanged(mToolMode);
        }
    }

    protected void onToolModeChanged(ToolMode newMode) {
        //do nothing
    }

    protected void onTouchUpViewToolCustom(float xPrj, float yPrj) {
    }

    protected boolean onTouchMoveViewToolCustom(float xPrj, float yPrj) {

        return false;
    }

    protected void onTouchDownViewToolCustom(float xPrj, float yPrj) {
    }

    protected boolean containsToolCustom(float xPrj, float yPrj) {

        return false;
    }


    /**
     * Iterates over the plane types of the filter.
     *
     * @param x
     * @param y
     * @param planeFilter
     * @return First plane whose inset contains the point.
     */
    protected Plane pickPlane(float x, float y, SelectionFilterPlane planeFilter) {
        Plane plane;
        for (int i = 0; i < planeFilter.getPlaneTypes().length; i++) {
            plane = getData().getPlane(mPrjGroupId, planeFilter.getPlaneTypes()[i]);
            if (plane != null) {
                RectF r = plane.getInset().asRectF();

                if (r.contains(x, y)) {
                    return plane;
                }
            }
        }

        return null;
    }


    /**
     * @return the topmost area at the given point that passes the filter, or null.
     */
    protected Area pickAreaOnTop(float xWindow, float yWindow, SelectionFilterArea selectionFilter) {
        List<Area> objsOnPosition = pickAreas(getGroup(), xWindow, yWindow, selectionFilter);

        if (objsOnPosition.size() < 1) {
            return null;
        }

        Area bestFit = getAreaOnTop(objsOnPosition);

        return bestFit;
    }

    /**
     * Sorts a copy with the data's own ordering and takes its first element as the topmost; the
     * caller's list is left unchanged.
     */
    private Area getAreaOnTop(List<Area> objsOnPosition) {
        if (objsOnPosition.size() < 1) {
            return null;
        }

        Area bestFit = null;
        if (objsOnPosition.size() == 1) {
            bestFit = objsOnPosition.get(0);
        } else {
            objsOnPosition = new ArrayList<>(objsOnPosition);
            getData().sort(objsOnPosition);
            bestFit = objsOnPosition.get(0);
        }
        return bestFit;
    }

    /**
     * @return true if p.getType() matches one of the filter's area types and the id of p isn't blocked.
     */
    private boolean isAreaType(Area p, SelectionFilterArea selectionFilter) {
        for (AreaType type : selectionFilter.getAreaTypes()) {
            if (!selectionFilter.isIdBlocked(p.getId()) && type == p.getType()) {
                return true;
            }
        }

        return false;
    }

    protected List<Area> filterAreas(Group content) {
        return content.filterAreasBySubGroupId(mSubGroupFilter);
    }

    /**
     * Collects areas at a view point: editable subgroup, passing the filter, pickable, and with
     * content unless the filter allows empty placeholders. A null filter or empty type list
     * accepts every type. The point is mapped into each area, so rotated areas hit correctly.
     */
    private List<Area> pickAreas(Group content, float xWindow, float yWindow, SelectionFilterArea selectionFilter) {
        List<Area> objsOnPosition = new ArrayList<>();
        List<Area> objsAvailable = filterAreas(content);
        for (int i = 0; i < objsAvailable.size(); i++) {
            Area objAvailable = objsAvailable.get(i);
            if (selectionFilter == null ||
                    (selectionFilter.appliesTo(objAvailable) &&
                            (selectionFilter.getAreaTypes().length <= 0 || isAreaType(objAvailable, selectionFilter)) &&
                            isObjPickable(objAvailable) &&
                            (selectionFilter.isEmptyPlaceholderAllowed() || (objAvailable.getType() == AreaType.Image ?
                                    !objAvailable.getAbstraction(AreaImage.class).isEmpty() : objAvailable.getType() == AreaType.Html ?
                                    !objAvailable.getAbstraction(AreaHtml.class).isEmpty() :
                                    objAvailable.getType() != AreaType.SVG || !objAvailable.getAbstraction(AreaSVG.class).isEmpty())))) {
                mTmpPointValues = convertViewToObj(objAvailable, xWindow, yWindow);
                mTmpRectF.set(0, 0, objAvailable.getWidth(), objAvailable.getHeight());
                if (mTmpRectF.contains(mTmpPointValues[0], mTmpPointValues[1])) {
                    objsOnPosition.add(objAvailable);
                }
            }
        }
        return objsOnPosition;
    }

    /**
     * An area is excluded only when all six fixed flags are set at once.
     */
    protected boolean isObjPickable(Area area) {
        return !((area.getMarkerHelper().isFixedRemovalContent() && area.getMarkerHelper().isFixedRemovalArea()
                && area.getMarkerHelper().isFixedRotation() && area.getMarkerHelper().isFixedTopLeft()
                && area.getMarkerHelper().isFixedWidthHeight() && area.getMarkerHelper().isFixedZ()));
    }

    // *************************************************************************
// Tools
// *************************************************************************

    protected final float computeFillScale(float prjWidthF, float prjHeightF, int viewWidth, int viewHeight, boolean fitOnPadding) {
        float prjHeight;
        float prjWidth;
        if (!isProjectWidthHeightSwapped()) {
            prjHeight = prjWidthF;
            prjWidth = prjHeightF;
        } else {
            prjWidth = prjWidthF;
            prjHeight = prjHeightF;
        }

        float scale;
        if (fitOnPadding) {
            scale = (viewHeight - mPaddingTop - mPaddingBottom) / prjWidth;
            if (scale * prjHeight > viewWidth - mPaddingLeft - mPaddingRight) {
                scale = (viewWidth - mPaddingLeft - mPaddingRight) / prjHeight;
            }
        } else {
            scale = viewHeight / (prjWidth);
            if (scale * prjHeight > viewWidth) {
                scale = viewWidth / prjHeight;
            }
        }
        return scale;
    }

    /**
     * The fullscreen argument is passed on as the padding switch.
     */
    public float computeFillScale(float prjWidth, float prjHeight, boolean fullscreen) {
        return computeFillScale(prjWidth, prjHeight, mViewPortWidth, mViewPortHeight, fullscreen);
    }

    protected float getPrjWidthToResetViewMatrix() {
        return getFullRectCut().width();
    }

    protected float getPrjHeightToResetViewMatrix() {
        return getFullRectCut().height();
    }

    /**
     * Centers the project in the viewport.
     */
    private boolean setMinMaxZoomAndCenterView(int viewPortWidth, int viewPortHeight, boolean animate) {
        return setMinMaxZoomAndCenterView(viewPortWidth, viewPortHeight, animate, false);
    }


    /**
     * Centers the project in the viewport; marks the view as fullscreen afterwards.
     */
    private boolean setMinMaxZoomAndCenterView(int viewPortWidth, int viewPortHeight, boolean animate, boolean ignoreViewFullscreen) {
        if (mIsViewFullscreen) {
            return false;
        }
        Boolean scaled = setMinMaxZoomAndCenterView(getPrjWidthToResetViewMatrix(), getPrjHeightToResetViewMatrix(),
                viewPortWidth, viewPortHeight, animate, new Runnable() {
                    @Override
                    public void run() {
                        setIsViewFullscreen(true);
                    }
                }, ignoreViewFullscreen);
        if (scaled == false) {
            setIsViewFullscreen(true);
        }
        return scaled;
    }

    protected float getPrjLeftToResetViewMatrix(float prjWidth) {
        return prjWidth / 2f;
    }

    protected float getPrjTopToResetViewMatrix(float prjHeight) {
        return prjHeight / 2f;
    }

    /**
     * Centers the project in the viewport.
     *
     * @param prjWidth
     * @param prjHeight
     * @param viewPortWidth
     * @param viewPortHeight
     * @param animate
     * @param onAnimated
     * @param ignoreViewFullscreen
     * @return result of setScaleTranslate of the view gesture detector
     */
    protected boolean setMinMaxZoomAndCenterView(float prjWidth, float prjHeight, int viewPortWidth, int viewPortHeight, boolean animate, Runnable onAnimated, boolean ignoreViewFullscreen) {
        if (getGroup() == null) {
            return false;
        }

        float scale = computeFillScale(prjWidth, prjHeight, viewPortWidth, viewPortHeight, true);

        float xGridItemOnCenter = getPrjLeftToResetViewMatrix(prjWidth);
        float yGridItemOnCenter = getPrjTopToResetViewMatrix(prjHeight);
        float xTranslate = mPaddingLeft + (viewPortWidth - mPaddingLeft - mPaddingRight) / 2f - xGridItemOnCenter * scale;
        float yTranslate = mPaddingTop + (viewPortHeight - mPaddingTop - mPaddingBottom) / 2f - yGridItemOnCenter * scale;

        return mGDviewMatrix.setScaleTranslate(scale, scale, xTranslate, yTranslate, animate, onAnimated);
    }

    /**
     * Zooms the view onto the bounds of the area.
     *
     * @param area
     * @param viewPortWidth
     * @param viewPortHeight
     * @param animate
     * @param padding        null to fit the area using the view paddings
     * @param onAnimated
     */
    private final boolean setMinMaxZoomAndCenterView(Area area, int viewPortWidth, int viewPortHeight,
                                                     boolean animate, Float padding, Runnable onAnimated) {
        RectF r = getBounds(area);
        return setMinMaxZoomAndCenterView(r, viewPortWidth, viewPortHeight, animate, padding, null, onAnimated);
    }

    /**
     * Zooms the view onto the given rect.
     *
     * @param r
     * @param viewPortWidth
     * @param viewPortHeight
     * @param animate
     * @param fitOnPadding              padding around the rect; null to fit using the view paddings
     * @param extraMarginForAbssymetric should only be set in special cases when one side of the area is much longer than the other sides
     * @param onAnimated
     *
     */
    private final boolean setMinMaxZoomAndCenterView(RectF r, int viewPortWidth, int viewPortHeight,
                                                     boolean animate, Float fitOnPadding, Float extraMarginForAbssymetric, Runnable onAnimated) {
        setIsViewFullscreen(false);
        if (getGroup() == null) {
            return false;
        }
        float fitPadding;
        boolean fitOnPaddingBool;
        float f3 = 0;

        if (fitOnPadding == null) {
            fitPadding = 0;
            fitOnPaddingBool = true;
        } else {
            fitPadding = fitOnPadding;
            fitOnPaddingBool = false;
        }

        mTmpPointValues[0] = (f3 + r.width()) / 2 + r.left;
        mTmpPointValues[1] = r.height() / 2 + r.top;
        mTmpMatrix1.reset();
        mTmpMatrix1.postRotate(getProjectRotation(), getFullRectCut().centerX(), getFullRectCut().centerY());
        mTmpMatrix1.mapPoints(mTmpPointValues);

        float rw = f3 + r.width();
        float rh = r.height();
        float w = (int) (viewPortWidth - fitPadding * 2 - (extraMarginForAbssymetric != null ? Math.abs(extraMarginForAbssymetric) : 0));
        int h = (int) (viewPortHeight - fitPadding * 2);
        float scale = computeFillScale(rw, rh, (int) w, h, fitOnPaddingBool);
        float xCenter = viewPortWidth / 2 - mTmpPointValues[0] * scale - (extraMarginForAbssymetric != null ?
                extraMarginForAbssymetric / 2f : 0);
        float yCenter = viewPortHeight / 2 - mTmpPointValues[1] * scale;
        return mGDviewMatrix.setScaleTranslate(scale, scale, xCenter, yCenter, animate, onAnimated);
    }

    /**
     * Allows zooming out to half and in to eight times the fit scale.
     */
    private void resetMinMaxZoom() {
        float fitScale = computeFillScale(getPrjWidthToResetViewMatrix(), getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, true);
        mGDviewMatrix.setMinScale(fitScale / 2f);
        mGDviewMatrix.setMaxScale(fitScale * 8f);
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        resetMinMaxZoom();
    }

    @Override
    public void resetViewMatrix(boolean animated) {
        resetViewMatrix(animated, false);
    }

    @Override
    public void resetViewMatrix(boolean animated, boolean ignoreViewFullscreen) {
        if (!isInitialized()) {
            return;
        }
        mIsViewFullscreen = false;
        setMinMaxZoomAndCenterView(mViewPortWidth, mViewPortHeight, animated, ignoreViewFullscreen);
    }

    @Override
    public void resetViewMatrix(boolean animated, Area area, Float padding) {
        RectF r = getBounds(area);
        resetViewMatrix(animated, r, padding, null);
    }

    /**
     * Only set extraMarginForAbssymetric if one side of the area is much longer than the other sides.
     * @param animated
     * @param r
     * @param padding
     * @param extraMarginForAbssymetric
     */
    public void resetViewMatrix(boolean animated, RectF r, Float padding, Float extraMarginForAbssymetric) {
        if (!isInitialized()) {
            return;
        }
        mIsViewFullscreen = false;
        setMinMaxZoomAndCenterView(r, mViewPortWidth, mViewPortHeight, animated, padding, extraMarginForAbssymetric, null);
    }

    public boolean isViewFullscreen() {
        return mIsViewFullscreen;
    }

    protected void setIsViewFullscreen(boolean isViewFullscreen) {
        boolean wasFullscreen = mIsViewFullscreen;
        mIsViewFullscreen = isViewFullscreen;
        if (isViewFullscreen != wasFullscreen && mListenerOnFullscreenChanged != null) {
            mListenerOnFullscreenChanged.onFullscreenChanged(isViewFullscreen);
        }
    }

    @Override
    public int getViewportWidth() {
        return mViewPortWidth;
    }

    @Override
    public int getViewportHeight() {
        return mViewPortHeight;
    }

    /**
     * Keeps mFilterDnD; only the routing in onTouch changes.
     */
    @Override
    public void setTouchModeNormal() {
        mTouchMode = TouchMode.DEFAULT;
    }

    @Override
    public void setTouchModeDnD(ISelectionFilter selectionFilter) {
        mTouchMode = TouchMode.DRAG_AND_DROP;
        mFilterDnD = selectionFilter;
    }

    @Override
    public boolean isTouchModeDnD() {
        return mTouchMode == TouchMode.DRAG_AND_DROP;
    }

    @Override
    public Area getObjSelected() {
        return mObjSelected;
    }

    @Override
    public String getObjSelectedId() {
        return mObjSelected == null ? null : mObjSelected.getId();
    }

    @Override
    public Area getObjMarked() {
        return mObjMarked;
    }

    @Override
    public String getObjMarkedId() {
        return mObjMarked == null ? null : mObjMarked.getId();
    }

    @Override
    public String getObjMarkedLastId() {
        return mObjMarkedLast == null ? null : mObjMarkedLast.getId();
    }

    @Override
    public void remMark() {
        mark(null);
        mListenerOnMarkPlane.onClearPlaneMark();
    }

    @Override
    public float getLastXView() {
        return mLastXView;
    }

    @Override
    public float getLastYView() {
        return mLastYView;
    }


    @Override
    public void setListenerViewMatrix(ListenerViewMatrix l) {
        mListenerViewMatrix = l;
    }


    /**
     * Paddings in px used when fitting the project into the viewport.
     * When only one value should be changed, please still enter the actual values as the other arguments.
     */
    @Override
    public void setPadding(float paddingLeft, float paddingTop, float paddingRight, float paddingBottom) {
        mPaddingLeft = paddingLeft;
        mPaddingTop = paddingTop;
        mPaddingRight = paddingRight;
        mPaddingBottom = paddingBottom;
    }

    protected float getPaddingLeft() {
        return mPaddingLeft;
    }


    protected float getPaddingTop() {
        return mPaddingTop;
    }

    protected float getPaddingRight() {
        return mPaddingRight;
    }


    protected float getPaddingBottom() {
        return mPaddingBottom;
    }

    @Override
    public float getFullViewportScale(boolean zoomOffset) {
        return computeFillScale(getPrjWidthToResetViewMatrix(), getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, zoomOffset);
    }

    public void setListenerTools(ListenerTools listenerTools) {
        mListenerTools = listenerTools;
    }

    public void setListenerOnMarkPlane(ListenerOnMarkPlane l) {
        mListenerOnMarkPlane = l;
    }

    /**
     * Set listener designed for UI update.
     * Can be null.
     */
    public void setListenerOnToolModeChanged(ListenerOnToolModeChanged listener) {
        mListenerOnToolModeChanged = listener;
    }

    public void setListenerSnapping(ListenerSnapping listener) {
        mListenerSnapping = listener;
    }

    /**
     * @return snapCount
     */
    private int borderSnap_scale_corners(float[] p) {

        int snapCount = 0;

        float xPrj = p[0];
        float yPrj = p[1];
        float r = (mObjSelected.getRotation() + 360) % 360;

        mTouchDownSnappingX = mObjSelected.getLeft() + mObjSelected.getWidth() * 0.5f;
        mTouchDownSnappingY = mObjSelected.getTop() + mObjSelected.getHeight() * 0.5f;

        float w;
        float h;

        // At 90° or 270° width and height trade places, with a sign that keeps the line on the
        // rotated diagonal.
        if (r % 180 == 0) {
            w = mObjSelected.getWidth();
            h = mObjSelected.getHeight();
        } else {
            w = -mObjSelected.getHeight();
            h = mObjSelected.getWidth();
        }
        float tangentPointX = mTouchDownSnappingX;
        float tangentPointY = mTouchDownSnappingY;

        float slope; //slope = (y2-y1) / (x2-x1) with y and x being the common slope and one point on it and y2 and x2 being changed point and y1 and x1 being center
        if (mToolMode == ToolMode.SEL_AREA_SCALE_TOPLEFT || mToolMode == ToolMode.SEL_AREA_SCALE_BOTTOMRIGHT) {
            slope = h / w; //parallel to diagonal: topleft->bottomright
        } else
        {
            slope = -h / w;
        }
        float perpSlope = -1f / slope;

        float intersectionPointX;
        float intersectionPointY;

        float commonYIntersection = -slope * tangentPointX + tangentPointY; //y=mx+b
        intersectionPointX = (-perpSlope * xPrj + yPrj - commonYIntersection) / (slope - perpSlope); //replace x in both equations with equal forms
        intersectionPointY = slope * intersectionPointX + commonYIntersection;

        if (intersectionPointX > getFullRectSafe().right && intersectionPointX <= getFullRectCut().right) {
            intersectionPointX = getFullRectSafe().right - 0.001f;
            intersectionPointY = slope * intersectionPointX + commonYIntersection;
            snapCount = 1;
        }
        if (intersectionPointX > getFullRectCut().right && intersectionPointX < getFullRectBleed().right) {
            intersectionPointX = getFullRectBleed().right + 0.001f;
            intersectionPointY = slope * intersectionPointX + commonYIntersection;
            snapCount++;
        }
        if (intersectionPointX < getFullRectSafe().left && intersectionPointX >= getFullRectCut().left) {
            intersectionPointX = getFullRectSafe().left + 0.001f;
            intersectionPointY = slope * intersectionPointX + commonYIntersection;
            snapCount++;
        }
        if (intersectionPointX < getFullRectCut().left && intersectionPointX > getFullRectBleed().left) {
            intersectionPointX = getFullRectBleed().left - 0.001f;
            intersectionPointY = slope * intersectionPointX + commonYIntersection;
            snapCount++;
        }
        if (intersectionPointY > getFullRectSafe().bottom && intersectionPointY <= getFullRectCut().bottom) {
            intersectionPointY = getFullRectSafe().bottom - 0.001f;
            intersectionPointX = (intersectionPointY - commonYIntersection) / slope;
            snapCount++;
        }
        if (intersectionPointY > getFullRectCut().bottom && intersectionPointY < getFullRectBleed().bottom) {
            intersectionPointY = getFullRectBleed().bottom + 0.001f;
            intersectionPointX = (intersectionPointY - commonYIntersection) / slope;
            snapCount++;
        }
        if (intersectionPointY < getFullRectSafe().top && intersectionPointY >= getFullRectCut().top) {
            intersectionPointY = getFullRectSafe().top + 0.001f;
            intersectionPointX = (intersectionPointY - commonYIntersection) / slope;
            snapCount++;
        }

        if (intersectionPointY < getFullRectCut().top && intersectionPointY > getFullRectBleed().top) {
            intersectionPointY = getFullRectBleed().top - 0.001f;
            intersectionPointX = (intersectionPointY - commonYIntersection) / slope;
            snapCount++;
        }

        p[0] = intersectionPointX;
        p[1] = intersectionPointY;

        return snapCount;
    }

    /**
     * Pushes a projected point that lies between the safe and bleed lines outward onto the bleed
     * line; two passes so a fix on one axis that moves the other axis into a band is also caught.
     */
    private void borderSnap_scale_corners_justEnlarge(float[] p) {

        float xPrj = p[0];
        float yPrj = p[1];
        float r = (mObjSelected.getRotation() + 360) % 360;

        mTouchDownSnappingX = mObjSelected.getLeft() + mObjSelected.getWidth() * 0.5f;
        mTouchDownSnappingY = mObjSelected.getTop() + mObjSelected.getHeight() * 0.5f;

        float w;
        float h;

        if (r % 180 == 0) {
            w = mObjSelected.getWidth();
            h = mObjSelected.getHeight();
        } else {
            w = -mObjSelected.getHeight();
            h = mObjSelected.getWidth();
        }
        float tangentPointX = mTouchDownSnappingX;
        float tangentPointY = mTouchDownSnappingY;

        float slope; //slope = (y2-y1) / (x2-x1) with y and x being the common slope and one point on it and y2 and x2 being changed point and y1 and x1 being center
        if (mToolMode == ToolMode.SEL_AREA_SCALE_TOPLEFT || mToolMode == ToolMode.SEL_AREA_SCALE_BOTTOMRIGHT) {
            slope = h / w; //parallel to diagonal: topleft->bottomright
        } else
        {
            slope = -h / w;
        }
        float perpSlope = -1f / slope;

        float intersectionPointX;
        float intersectionPointY;

        float commonYIntersection = -slope * tangentPointX + tangentPointY; //y=mx+b
        intersectionPointX = (-perpSlope * xPrj + yPrj - commonYIntersection) / (slope - perpSlope); //replace x in both equations with equal forms
        intersectionPointY = slope * intersectionPointX + commonYIntersection;


        for (int i = 0; i < 2; ++i) {

            if (intersectionPointX > getFullRectSafe().right && intersectionPointX < getFullRectBleed().right) {
                intersectionPointX = getFullRectBleed().right;
                intersectionPointY = slope * intersectionPointX + commonYIntersection;
            }

            if (intersectionPointX < getFullRectSafe().left && intersectionPointX > getFullRectBleed().left) {
                intersectionPointX = getFullRectBleed().left;
                intersectionPointY = slope * intersectionPointX + commonYIntersection;
            }

            if (intersectionPointY > getFullRectSafe().bottom && intersectionPointY < getFullRectBleed().bottom) {
                intersectionPointY = getFullRectBleed().bottom;
                intersectionPointX = (intersectionPointY - commonYIntersection) / slope;
            }

            if (intersectionPointY < getFullRectSafe().top && intersectionPointY > getFullRectBleed().top) {
                intersectionPointY = getFullRectBleed().top;
                intersectionPointX = (intersectionPointY - commonYIntersection) / slope;
            }
        }

        p[0] = intersectionPointX;
        p[1] = intersectionPointY;
    }

    /**
     * @return true if the point was adjusted
     */
    private boolean borderSnap_scale_sides(float[] p) {
        boolean adjusted = false;
        float xPrj = p[0];
        float yPrj = p[1];

        if (yPrj > getFullRectSafe().bottom && yPrj <= getFullRectCut().bottom) {
            yPrj = getFullRectSafe().bottom;
            adjusted = true;
        }
        if (yPrj > getFullRectCut().bottom && yPrj <= getFullRectBleed().bottom) {
            yPrj = getFullRectBleed().bottom;
            adjusted = true;
        }
        if (yPrj < getFullRectSafe().top && yPrj >= getFullRectCut().top) {
            yPrj = getFullRectSafe().top;
            adjusted = true;
        }
        if (yPrj < getFullRectCut().top && yPrj >= getFullRectBleed().top) {
            yPrj = getFullRectBleed().top;
            adjusted = true;
        }
        if (xPrj < getFullRectSafe().left && xPrj >= getFullRectCut().left) {
            xPrj = getFullRectSafe().left;
            adjusted = true;
        }
        if (xPrj < getFullRectCut().left && xPrj >= getFullRectBleed().left) {
            xPrj = getFullRectBleed().left;
            adjusted = true;
        }
        if (xPrj > getFullRectSafe().right && xPrj <= getFullRectCut().right) {
            xPrj = getFullRectSafe().right;
            adjusted = true;
        }
        if (xPrj > getFullRectCut().right && xPrj <= getFullRectBleed().right) {
            xPrj = getFullRectBleed().right;
            adjusted = true;
        }

        p[0] = xPrj;
        p[1] = yPrj;

        return adjusted;
    }

    /**
     * @return true if the position was adjusted
     */
    protected boolean borderSnap_move(float[] p, RectF aRect, Area obj) {
        boolean adjusted = false;

        if (aRect.left < getFullRectSafe().left && aRect.left > getFullRectCut().left) {
            p[0] += getFullRectSafe().left - aRect.left;
            adjusted = true;
        } else if (aRect.left < getFullRectCut().left && aRect.left > getFullRectBleed().left) {
            p[0] -= aRect.left - getFullRectBleed().left;
            adjusted = true;
        } else if (aRect.left > getFullRectSafe().right && aRect.left < getFullRectBleed().right) {
            if (aRect.left < getFullRectCut().right) {
                p[0] -= aRect.left - getFullRectSafe().right;
            } else {
                p[0] += getFullRectBleed().right - aRect.left;
            }
            adjusted = true;
        }
        if (aRect.right > getFullRectSafe().right && aRect.right < getFullRectCut().right) {
            p[0] -= aRect.right - getFullRectSafe().right;
            adjusted = true;
        } else if (aRect.right > getFullRectCut().right && aRect.right < getFullRectBleed().right) {
            p[0] += getFullRectBleed().right - aRect.right;
            adjusted = true;
        } else if (aRect.right < getFullRectSafe().left && aRect.right > getFullRectBleed().left) {
            if (aRect.right < getFullRectCut().left) {
                p[0] -= aRect.right - getFullRectBleed().left;
            } else {
                p[0] += getFullRectSafe().left - aRect.right;
            }
            adjusted = true;
        }

        if (aRect.bottom > getFullRectSafe().bottom && aRect.bottom < getFullRectCut().bottom) {
            p[1] -= aRect.bottom - getFullRectSafe().bottom;
            adjusted = true;
        } else if (aRect.bottom > getFullRectCut().bottom && aRect.bottom < getFullRectBleed().bottom) {
            p[1] += getFullRectBleed().bottom - aRect.bottom;
            adjusted = true;
        } else if (aRect.bottom < getFullRectSafe().top && aRect.bottom > getFullRectBleed().top) {
            if (aRect.bottom < getFullRectCut().top) {
                p[1] -= aRect.bottom - getFullRectBleed().top;
            } else {
                p[1] += getFullRectSafe().top - aRect.bottom;
            }
            adjusted = true;
        }
        if (aRect.top < getFullRectSafe().top && aRect.top > getFullRectCut().top) {
            p[1] += getFullRectSafe().top - aRect.top;
            adjusted = true;
        } else if (aRect.top < getFullRectCut().top && aRect.top > getFullRectBleed().top) {
            p[1] -= aRect.top - getFullRectBleed().top;
            adjusted = true;
        } else if (aRect.top > getFullRectSafe().bottom && aRect.top < getFullRectBleed().bottom) {
            if (aRect.top < getFullRectCut().bottom) {
                p[1] -= aRect.top - getFullRectSafe().bottom;
            } else {
                p[1] += getFullRectBleed().bottom - aRect.top;
            }
            adjusted = true;
        }

        return adjusted;
    }

    /**
     * Picks the outside tool sides in viewport px: move tries RIGHT, LEFT, TOP, and falls back to
     * RIGHT_INSIDE when TOP is off screen; rotate tries BOTTOM, LEFT, TOP, then BOTTOM_INSIDE,
     * never sharing the move side. Listeners hear only of changes, and mViewMatrix must exist.
     */
    private void relocateToolsIfNeeded() {
        if (mObjSelected == null) {
            return;
        }

        final OutsideToolLocation curMoveLoc = mToolLocMove;
        final OutsideToolLocation curRotateLoc = mToolLocRotate;

        float[] p = mTmpPointValues;
        //move
        mToolLocMove = OutsideToolLocation.RIGHT;
        getToolViewportLoc(mToolLocMove, p);
        if (isToolLocOutsideViewport(p) || isToolLocHittingAvoidRect(p)) {
            mToolLocMove = OutsideToolLocation.LEFT;
        }
        p = mTmpPointValues;
        getToolViewportLoc(mToolLocMove, p);
        if (isToolLocOutsideViewport(p) || isToolLocHittingAvoidRect(p)) {
            mToolLocMove = OutsideToolLocation.TOP;
        }
        p = mTmpPointValues;
        getToolViewportLoc(mToolLocMove, p);
        if (isToolLocOutsideViewport(p)) {
            mToolLocMove = OutsideToolLocation.RIGHT_INSIDE;
        }

        if (mListenerOnChangedLocTool != null && mToolLocMove != curMoveLoc) {
            mListenerOnChangedLocTool.onChangeToolLocMove(mToolLocMove);
        }

        //rotate
        if (mOutsideToolRotateEnabled) {
            mToolLocRotate = OutsideToolLocation.BOTTOM;
            getToolViewportLoc(mToolLocRotate, p);
            if (isToolLocOutsideViewport(p) || isToolLocHittingAvoidRect(p)) {
                mToolLocRotate = OutsideToolLocation.LEFT;
            }
            p = mTmpPointValues;
            getToolViewportLoc(mToolLocRotate, p);
            if (mToolLocRotate == mToolLocMove || isToolLocOutsideViewport(p) || isToolLocHittingAvoidRect(p)) {
                mToolLocRotate = OutsideToolLocation.TOP;
            }
            p = mTmpPointValues;
            getToolViewportLoc(mToolLocRotate, p);
            if (mToolLocRotate == mToolLocMove || isToolLocOutsideViewport(p) || isToolLocHittingAvoidRect(p)) {
                mToolLocRotate = OutsideToolLocation.BOTTOM_INSIDE;
                if (mToolLocMove == OutsideToolLocation.RIGHT_INSIDE) {
                    mToolLocRotate = OutsideToolLocation.BOTTOM;
                }
            }

            if (mListenerOnChangedLocTool != null && mToolLocRotate != curRotateLoc) {
                mListenerOnChangedLocTool.onChangeToolLocRotate(mToolLocRotate);
            }
        }

    }

    /**
     * Tool center in view units, rotated with the area around its center, then with the project
     * around the cut center, then mapped by the view matrix into viewport px.
     */
    private void getToolViewportLoc(OutsideToolLocation loc, float[] ret) {
        float x = mObjSelected.getLeft();
        float y = mObjSelected.getTop();
        float w = mObjSelected.getWidth();
        float h = mObjSelected.getHeight();
        float toolOffsetPrj = mOutsideToolOffset / mViewMatrixS;
        switch (loc) {
            case LEFT:
                ret[0] = x - toolOffsetPrj;
                ret[1] = y + h / 2f;
                break;
            case RIGHT:
                ret[0] = x + w + toolOffsetPrj;
                ret[1] = y + h / 2f;
                break;
            case BOTTOM:
                ret[0] = x + w / 2f;
                ret[1] = y + toolOffsetPrj + h;
                break;
            case TOP:
                ret[0] = x + w / 2f;
                ret[1] = y - toolOffsetPrj;
                break;
            default:
                break;
        }
        mTmpMatrix1.setRotate(mObjSelected.getRotation(), x + w / 2f, y + h / 2f);
        mTmpMatrix1.postRotate(getProjectRotation(), getFullRectCut().centerX(), getFullRectCut().centerY());
        mTmpMatrix1.mapPoints(ret);

        mViewMatrix.mapPoints(ret);
    }

    /**
     * The whole tool circle must fit in the viewport.
     */
    private boolean isToolLocOutsideViewport(float[] p) {
        float r2 = mToolRadius;
        return (p[0] - r2 < 0 || p[0] + r2 > mViewPortWidth ||
                p[1] - r2 < 0 || p[1] + r2 > mViewPortHeight);
    }

    /**
     * The avoid rect grows by the tool radius so a tool center near it also counts as a hit.
     */
    private boolean isToolLocHittingAvoidRect(float[] p) {
        if (mRectToAvoidPlacingTools == null) {
            return false;
        }

        float r2 = mToolRadius;
        RectF rectTool = mTmpRectF;
        rectTool.set(mRectToAvoidPlacingTools.left - r2, mRectToAvoidPlacingTools.top - r2,
                mRectToAvoidPlacingTools.right + r2, mRectToAvoidPlacingTools.bottom + r2);

        return rectTool.contains(p[0], p[1]);
    }

    public void setListenerOnChangedLocTool(ListenerOnChangedLocTool l) {
        mListenerOnChangedLocTool = l;
    }

    public void setListenerOnEditingMode(ListenerOnEditingMode onEditingMode) {
        mOnEditingMode = onEditingMode;
    }

    /**
     * Relocates the outside tools of the selection so they don't lie over the given rect where possible.
     */
    public void setRectToAvoidPlacingTools(RectF rectToAvoidEditingTools) {
        mRectToAvoidPlacingTools = rectToAvoidEditingTools;
        relocateToolsIfNeeded();
    }

    public ToolMode getToolMode() {
        return mToolMode;
    }

    public float getViewScale() {
        return mViewMatrixS;
    }

    /**
     * Vertical lines (x coords) the custom view tool snaps to.
     *
     * @param customSnapLinesV
     */
    public void setForCustomToolSnapLinesV(List<Float> customSnapLinesV) {
        mCustomSnapLinesV = customSnapLinesV;
    }


    /**
     * Horizontal lines (y coords) the custom view tool snaps to.
     *
     * @param customSnapLinesH
     */
    public void setForCustomToolCustomSnapLinesH(List<Float> customSnapLinesH) {
        mCustomSnapLinesH = customSnapLinesH;
    }

    private List<Float> mCustomSnapLinesH;

    private List<Float> mCustomSnapLinesV;

    private float mSnapOffsetX;

    private float mSnapOffsetY;

    /**
     * Offset added to the custom snap lines.
     *
     * @param priceOffsetX
     * @param priceOffsetY
     */
    public void setSnapOffset(float priceOffsetX, float priceOffsetY) {
        mSnapOffsetX = priceOffsetX;
        mSnapOffsetY = priceOffsetY;
    }

    @Override
    protected void onSetProjectGroupId(GroupId from, GroupId to) {
        super.onSetProjectGroupId(from, to);
        // reset posted to the handler
        mHandler.post(() -> resetViewMatrix(true));
    }

    public void setListenerOnFullscreenChanged(ListenerOnFullscreenChanged listenerOnFullscreenChanged) {
        mListenerOnFullscreenChanged = listenerOnFullscreenChanged;
    }

    private final AreaInfosTouch mAreaInfos;

    @Override
    public void addAreaInfo(Area area, IAreaInfoProvider.IAreaInfo areaInfo) {
        mAreaInfos.add(area, areaInfo);
    }

    @Override
    public void remAreaInfo(String areaInfoProviderId) {

    }

    @Override
    public void clearAreaInfos() {
        mAreaInfos.clear();
    }

    /**
     * Java's % keeps the sign of the dividend, so both branches are needed: 88 → 90, 91.5 → 90,
     * -88 → -90, while 45 and 0 stay unchanged.
     */
    private float snapEveryAngle(float rotation) {
        float remainder = rotation % ROTATION_SNAPPING_DEGREE;
        if (remainder > 0) {
            if (remainder < ROTATION_TOLERANCE_TO_SNAP_DEGREE) {
                rotation = rotation - remainder;
            } else if (remainder > ROTATION_SNAPPING_DEGREE - ROTATION_TOLERANCE_TO_SNAP_DEGREE) {
                rotation += ROTATION_SNAPPING_DEGREE - remainder;
            }
        } else {
            if (remainder > -ROTATION_TOLERANCE_TO_SNAP_DEGREE) {
                rotation = rotation - remainder;
            } else if (remainder < -(ROTATION_SNAPPING_DEGREE - ROTATION_TOLERANCE_TO_SNAP_DEGREE)) {
                rotation += -ROTATION_SNAPPING_DEGREE - remainder;
            }
        }

        return rotation;
    }

    /**
     * Hook that forbids inner content swaps in this class; onTouchDefault and onTouchUpTool both
     * ask it.
     */
    protected boolean innerMatrixSwapAllowed() {
        return false;
    }

    public boolean isSwappingForbiddenForProductSpecificReasons(Area area, Area otherArea) {
        return false;
    }

    protected void onTouchUpObjToolCustom(String areaId) {
    }

    /**
     * Called only after a change from the view detector, not after dispatchViewMatrix.
     */
    protected void onViewMatrixChangedByGD(IMatrix viewMatrix) {
    }
}
