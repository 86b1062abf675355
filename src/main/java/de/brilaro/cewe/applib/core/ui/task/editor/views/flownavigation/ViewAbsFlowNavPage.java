package de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation;

import android.content.Context;
import android.graphics.Paint;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.views.IViewNavigation;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.FlatLock;
import std.concurrent.Task;

/**
 * Base of the storyboard: a row of page dots at the bottom of a tall, mostly transparent view.
 * It keeps the dot geometry (count, spacing, radius), the touch state shared with the animation
 * of the subclass, the group order shown by the dots and the link to the navigation listener.
 * Dot positions are in view coordinates.
 */
public abstract class ViewAbsFlowNavPage extends View {

    protected enum ATTACHMENT_STATE {ATTACHED, DETACHED}

    private static final float DOT_STANDARD_SIZE_DIP = 6f;
    private static final float DOT_MAX_DISTANCE_DIP = 30f;
    private static final float SOLID_HEIGHT_DIP = 56f;

    protected final UIS_Editor.IProjectNavigation mPrjNav;
    protected final FlatLock mStateLock = new FlatLock();
    protected final Executor mExec = Exec.inBackground();
    protected final Vibrator vibrator;
    protected long vibrationDuration = 40;

    protected IGroupPreviewEngine previewEngine;
    protected ViewHints.ListenerViewHints mListenerViewHints;
    private IViewNavigation.ListenerNavBar mListenerNavBar;

    /**
     * The group order as the dots show it; differs from the project order while a page is
     * dragged to a new position.
     */
    protected List<GroupId> sortedGrpIdList = new ArrayList<>();
    protected List<GetGroupStateResult> mCurrentGroupStates;

    protected int mDotActive;
    protected int mDotCount;
    protected int mDotCover = -1;
    protected int indexSwitchedFrom;
    /**
     * Lowest dot index touched by a page move, -1 when none; previews from there on are stale.
     */
    protected int mIndexToInvalidateAfterMove = -1;
    protected float mDotStandardRadius;
    protected float mDotStandardDistance;
    protected float mWidth;
    private int mStoryboardLeftOffset;

    protected float currentTouchX;
    protected float currentTouchY;
    protected long touchStartTime;
    protected ATTACHMENT_STATE groupState = ATTACHMENT_STATE.ATTACHED;
    protected boolean inSortingMode;
    protected boolean groupsSwitched;
    protected boolean isInXBoundaries;
    protected boolean afterTouchInXBoundaries;
    protected boolean mIsInDnDMode;
    protected boolean mWasInDnDMode;
    protected boolean updateGroupStatesAfterEndOfAnimation;

    protected final Paint mPaintPageDot;
    protected final Paint mPaintPageDotActive;

    public ViewAbsFlowNavPage(Context context, UIS_Editor.IProjectNavigation navigation) {
        super(context);
        mPrjNav = navigation;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mDotStandardRadius = getDotStandardSize();
        mDotStandardDistance = UIProperties.dipToPix(DOT_MAX_DISTANCE_DIP);

        mPaintPageDot = new Paint();
        mPaintPageDot.setAntiAlias(true);
        mPaintPageDot.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintPageDot.setStrokeWidth(UIProperties.dipToPix(1.5f));
        mPaintPageDot.setColor(context.getResources().getColor(R.color.fg_80));

        mPaintPageDotActive = new Paint(mPaintPageDot);
        mPaintPageDotActive.setColor(context.getResources().getColor(R.color.action_bar));
        setWillNotDraw(true);
    }

    // ************************************************************************
    // geometry
    // ************************************************************************

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = getSolidHeight() * 4;
        }
        setMeasuredDimension(width, height);
        if (mWidth != width) {
            mWidth = width;
            updateDotDistance();
        }
    }

    protected float getDotStandardSize() {
        return UIProperties.dipToPix(DOT_STANDARD_SIZE_DIP);
    }

    /**
     * Height of the strip at the bottom that holds the dots.
     */
    public int getSolidHeight() {
        return UIProperties.dipToPix(SOLID_HEIGHT_DIP);
    }

    /**
     * The y the dots rest on when nothing lifts them: the bottom of the view.
     */
    protected float getCompleteHeight() {
        return getMeasuredHeight();
    }

    /**
     * Above this y a grabbed page is detached from the row (same line as the hints view draws).
     */
    protected float getDetachThreshold() {
        return getMeasuredHeight() / 1.35f;
    }

    /**
     * Above this y a released page is deleted (same line as the hints view draws).
     */
    protected float getDeleteThreshold() {
        return getMeasuredHeight() / 2.15f;
    }

    public void setStoryboardLeftOffset(int offset) {
        mStoryboardLeftOffset = offset;
    }

    /**
     * x of the first dot: the row is centred in the storyboard width right of the left offset.
     */
    protected float getStartOfDots() {
        float rowWidth = Math.max(0, mDotCount - 1) * mDotStandardDistance;
        return mStoryboardLeftOffset + Math.max(mDotStandardDistance / 2f, (mWidth - rowWidth) / 2f);
    }

    /**
     * Dots and touches share view coordinates, so no correction is needed between them.
     */
    protected float getLeftOffsetCorrection() {
        return 0;
    }

    private void updateDotDistance() {
        float maxDistance = UIProperties.dipToPix(DOT_MAX_DISTANCE_DIP);
        if (mDotCount <= 1 || mWidth <= 0) {
            mDotStandardDistance = maxDistance;
        } else {
            mDotStandardDistance = Math.min(maxDistance, mWidth / mDotCount);
        }
    }

    protected boolean isInsideXBoundaries(float x, boolean withDotTolerance) {
        float tolerance = mDotStandardDistance / 2f + (withDotTolerance ? mDotStandardRadius : 0);
        float start = getStartOfDots();
        float end = start + Math.max(0, mDotCount - 1) * mDotStandardDistance;
        return x >= start - tolerance && x <= end + tolerance;
    }

    /**
     * How far the finger is outside the row horizontally, 0 inside.
     */
    protected float diffToBoundaries() {
        float start = getStartOfDots() - mDotStandardDistance / 2f;
        float end = getStartOfDots() + Math.max(0, mDotCount - 1) * mDotStandardDistance + mDotStandardDistance / 2f;
        if (currentTouchX < start) {
            return start - currentTouchX;
        }
        if (currentTouchX > end) {
            return currentTouchX - end;
        }
        return 0;
    }

    /**
     * True while the finger is vertically near the dot, between the lifted dot and the ground.
     */
    protected boolean pointerIsInStoryboardMovingArea(float dotYBase, float dotY) {
        float top = Math.min(dotYBase, dotY) - getSolidHeight() / 2f;
        return currentTouchY >= top && currentTouchY <= getCompleteHeight();
    }

    protected boolean isLongTouched(long eventTime) {
        return eventTime - touchStartTime >= ViewConfiguration.getTapTimeout();
    }

    // ************************************************************************
    // groups
    // ************************************************************************

    protected int getGrpIndex(GroupId groupId) {
        List<GroupId> ids = mPrjNav.getGroupIdsOrdered();
        return ids == null || groupId == null ? -1 : ids.indexOf(groupId);
    }

    protected void setmDotActive(int dotActive) {
        mDotActive = Math.max(0, dotActive);
    }

    public synchronized void setGrpId(GroupId grpId) {
        refreshGroupOrder();
        int index = getGrpIndex(grpId);
        if (index >= 0) {
            setmDotActive(index);
            indexSwitchedFrom = index;
        }
        if (mDotCount != mPrjNav.getGroupCount()) {
            updateAllGroupStates();
        }
        setSelectedDot();
        invalidate();
    }

    private void refreshGroupOrder() {
        List<GroupId> ids = mPrjNav.getGroupIdsOrdered();
        sortedGrpIdList = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
        mDotCover = getGrpIndex(mPrjNav.getGroupIdCover());
    }

    /**
     * Takes over the new number of groups and their states; the subclass animates the change.
     */
    protected void setDotCount(int dotCount, List<GetGroupStateResult> stateList) {
        mDotCount = dotCount;
        mCurrentGroupStates = stateList;
        refreshGroupOrder();
        updateDotDistance();
    }

    /**
     * Fetches the state of every group in the background. The task takes mStateLock; whoever
     * applies the result releases it.
     */
    protected Task<List<GetGroupStateResult>> getGroupStatesAsync() {
        return Task.create(mExec, () -> {
            List<GroupId> ids = mPrjNav.getGroupIdsOrdered();
            List<GetGroupStateResult> states = new ArrayList<>();
            if (ids != null) {
                for (GroupId id : ids) {
                    if (Thread.currentThread().isInterrupted()) {
                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
                    }
                    states.add(new GetGroupStateResult(id, mPrjNav.getGroupState(id)));
                }
            }
            try {
                mStateLock.lock();
            } catch (InterruptedException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }
            return Result.ok(states);
        });
    }

    /**
     * Asks the preview engine to refresh the previews of the dots between the two indices.
     */
    protected void invalidatePreviews(int fromIndex, int toIndex) {
        if (previewEngine == null || fromIndex < 0 || toIndex < 0) {
            return;
        }
        int from = Math.min(fromIndex, toIndex);
        int to = Math.min(Math.max(fromIndex, toIndex), sortedGrpIdList.size() - 1);
        for (int i = from; i <= to; i++) {
            previewEngine.invalidateGroupPreview(sortedGrpIdList.get(i));
        }
    }

    /**
     * The dot under x becomes the active one; also records whether x is within the row.
     */
    protected void calculateActiveDot(float x, boolean ignoreBoundaries, boolean sortingMode) {
        isInXBoundaries = isInsideXBoundaries(x, false);
        if (isInXBoundaries) {
            afterTouchInXBoundaries = true;
        }
        if (mDotCount <= 0 || !(isInXBoundaries || ignoreBoundaries || sortingMode)) {
            return;
        }
        int index = Math.round((x - getStartOfDots()) / mDotStandardDistance);
        setmDotActive(Math.min(mDotCount - 1, Math.max(0, index)));
    }

    /**
     * While a page is dragged the previews follow their dots.
     */
    protected void animateGroupSwitch(int dotIndexStart, int dotIndexEnd) {
        if (dotIndexStart >= 0 && dotIndexEnd >= 0 && dotIndexStart < sortedGrpIdList.size()
                && dotIndexEnd < sortedGrpIdList.size()) {
            Collections.swap(sortedGrpIdList, dotIndexStart, dotIndexEnd);
        }
    }

    /**
     * Commits a page move: the page at fromIndex goes to the position of the page at toIndex.
     */
    protected void switchGroups(int fromIndex, int toIndex) {
        List<GroupId> ids = mPrjNav.getGroupIdsOrdered();
        if (fromIndex == toIndex || ids == null || fromIndex < 0 || toIndex < 0 || fromIndex >= ids.size()
                || toIndex >= ids.size()) {
            return;
        }
        mIndexToInvalidateAfterMove = mIndexToInvalidateAfterMove == -1 ? Math.min(fromIndex, toIndex)
                : Math.min(mIndexToInvalidateAfterMove, Math.min(fromIndex, toIndex));
        if (mListenerNavBar != null) {
            mListenerNavBar.onSwapGroup(ids.get(fromIndex), ids.get(toIndex));
        }
    }

    protected void removeGroup(int index) {
        List<GroupId> ids = mPrjNav.getGroupIdsOrdered();
        if (mListenerNavBar != null && ids != null && index >= 0 && index < ids.size()
                && mPrjNav.isGroupRemovable(ids.get(index))) {
            mListenerNavBar.onRemoveGroup(ids.get(index));
        }
    }

    /**
     * Shows the group of the active dot in the editor.
     *
     * @param force also tell the listener when the active dot did not change
     */
    protected void switchPage(boolean force) {
        List<GroupId> ids = mPrjNav.getGroupIdsOrdered();
        if (ids == null || mDotActive < 0 || mDotActive >= ids.size()) {
            return;
        }
        if ((force || indexSwitchedFrom != mDotActive) && mListenerNavBar != null) {
            mListenerNavBar.onGroupIndexChange(ids.get(mDotActive));
        }
        indexSwitchedFrom = mDotActive;
    }

    public void switchToNextGroup() {
        if (mDotActive + 1 < mPrjNav.getGroupCount()) {
            setmDotActive(mDotActive + 1);
            switchPage(false);
            setSelectedDot();
            invalidate();
        }
    }

    public void switchToPreviousGroup() {
        if (mDotActive > 0) {
            setmDotActive(mDotActive - 1);
            switchPage(false);
            setSelectedDot();
            invalidate();
        }
    }

    // ************************************************************************
    // drag and drop, listeners
    // ************************************************************************

    public void enableDnDMode() {
        mIsInDnDMode = true;
        mWasInDnDMode = true;
    }

    public void disableDnDMode() {
        mIsInDnDMode = false;
    }

    public void setPreviewEngine(IGroupPreviewEngine engine) {
        previewEngine = engine;
        if (engine != null) {
            engine.setListener((group, progress) -> postInvalidate());
        }
        postInvalidate();
    }

    public void setListenerViewHints(ViewHints.ListenerViewHints listener) {
        mListenerViewHints = listener;
    }

    public IViewNavigation.ListenerNavBar getListenerNavBar() {
        return mListenerNavBar;
    }

    public void setListenerNavBar(IViewNavigation.ListenerNavBar listener) {
        mListenerNavBar = listener;
    }

    // ************************************************************************
    // subclass part
    // ************************************************************************

    protected abstract void show();

    protected abstract void hide();

    protected abstract void onGroupAdded(GroupId groupId);

    protected abstract void onGroupRemoved(GroupId groupId);

    protected abstract void setSelectedDot();

    protected abstract void beginAnimations();

    protected abstract void endAnimations();

    public abstract RectF getViewRectOfNavElement(GroupId groupId);

    public abstract void updateGroupState(GroupId groupId);

    public abstract void updateAllGroupStates();

    public abstract boolean isHit(MotionEvent event);

    public abstract boolean onTouch(MotionEvent event);
}
