/*
 * Draws a horizontal row of page dots, one per group in the project, and animates each dot toward
 * a target position and size on every frame. A tap picks a page. A long press that drags upward
 * lifts a page out so it can be reordered or, when dragged higher, deleted. In drag-and-drop mode,
 * hovering over a dot switches to that page after a delay. Each onDraw call runs beginAnimations,
 * which computes targets for the side dots (calculateSideDot) and the active dot
 * (setMainDotPosition) and eases them through calculateVectorDotPosition; drawDots then paints the
 * row, and endAnimations asks for another frame while anything still moves. Group additions,
 * removals and state refreshes arrive from executor tasks that hold mStateLock and this object's
 * monitor. They record dotAddRemovalPosition and end in setDotCount, which resizes the dot array
 * and starts add or multi-dot delete animations, so touch handling, drawing and these callbacks
 * share many flags through synchronized methods.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Toast;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.StoryboardAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.wdg.android.AndroidCanvas;
import de.brilaro.wdg.android.AndroidPaint;

import java.util.ArrayList;
import java.util.List;

import std.Lang;
import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;

public class ViewFlowVectorNavPage extends ViewAbsFlowNavPage {
    /**
     * The drag-and-drop page-switch delay is twice the sum of the platform tap and long-press
     * timeouts; for example 100 ms and 400 ms give (100 + 400) * 2 = 1000 ms, which drawTimer also
     * uses as the full sweep of its countdown arc.
     */
    private final static int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private final static int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    private final static int DND_PAGE_SWITCH_TIMEOUT = (TAP_TIMEOUT + LONGPRESS_TIMEOUT) * 2;

    /**
     * Easing divisor base: calculateVectorDotPosition moves a dot by the remaining distance
     * divided by max(2, speed / deltaTime), so a larger speed means slower, smoother motion.
     */
    private final float standardSpeed = 100;
    /**
     * Static, so every instance and showSetSpeedDialog share one value; the constructor resets it
     * to standardSpeed, and add/delete animations temporarily raise it to deleteAddAnimationSpeed
     * until beginAnimations restores it.
     */
    private static float speed = 100;

    /**
     * Wall-clock time of the previous frame; callers reset it just before invalidating from an
     * idle state so the first deltaTime after a pause is small instead of the whole idle time.
     */
    private long lastSystemTime;
    /**
     * Milliseconds between the last two frames, computed in endAnimations and read by the easing
     * in calculateVectorDotPosition; zero makes speed / deltaTime infinite, so that frame moves no
     * dot.
     */
    private float deltaTime;
    private boolean setDotCountCalled;
    private boolean activePageHasChanged;
    private boolean indexOfPageToMoveSelected;
    private boolean dotsAdded;
    private boolean screenTouched;

    private Paint bitmapPaint;
    private Bitmap[] mBmpMask;

    /**
     * Index where dots were last inserted or removed; setDotValues, hasAnimationEnded,
     * beginAnimations and afterMultiDotDelete read it to decide which dots fall in, fly off or
     * must finish before the animation counts as ended.
     */
    private int dotAddRemovalPosition;
    private int mDotActiveAtTouchDown;
    private int mDotActiveLast;
    private int mDotSelected;
    private int mDotGrabbed;
    private int mIndexOfPageToMove;
    private float mDecreaseDotSize;
    private float lastAttachedY;
    private float xAxisRemoveOffset;
    /**
     * Size multiplier for a lifted dot; beginAnimations switches it to 11.5 while a detached dot
     * is above the detach threshold and to 7.5 otherwise, and setDotValues uses it to enlarge dots
     * that blend in.
     */
    private float mDetachedMainDotSize = 2.25f;
    private int nrOfRemovedDots;
    private boolean animateMissingFramesInFalling;
    private boolean afterActionDown;
    private boolean dotsLifted;
    private boolean inDeleteAnimation;
    private boolean inMultiDotDeleteAnimation;
    private boolean afterNormalDelete;
    private boolean blendInLastDots;

    /**
     * These flags start true so a freshly created view counts as idle and the first setDotCount
     * call is not treated as a pending refresh.
     */
    private boolean animationEnded = true;
    private boolean activeDotAnimationEnded = true;
    private boolean dotAfterRemovedDotAnimationEnded = true;
    private boolean removedDotAnimationEnded = true;
    private boolean dotsSet = true;

    private boolean mTriedToChangeUnchangebleGroup;
    private boolean drawDnDTimer;
    private long dnDStartTime;
    /**
     * Scratch dot reused for every per-frame calculation; calculateVectorDotPosition returns this
     * same instance, so each caller copies it into dots[i] before the next call overwrites it.
     */
    private Dot tempDot = new Dot();
    /**
     * The latest group-state fetch, replaced and interrupted on each updateAllGroupStatesAsync
     * call; it starts as an already finished task with an empty list.
     */
    Task<List<GetGroupStateResult>> mGetGroupStatesTask = Task.create(Result.ok(new ArrayList<>()));
    Task<None> mUpdateGroupStatesTask = Task.create(Result.none());
    private Bitmap trashBitmap;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    /**
     * One entry per group in display order; after createNewDotArray grows the array, the new slots
     * stay null until setDotValues fills them.
     */
    private Dot[] dots = new Dot[0];
    private RectF drawingRect = new RectF();
    private Paint mPaintMaskDst;
    private Paint mPaintMaskSrc;
    private Paint mPaintPageNumber;
    private Runnable mRunChangePage;
    /**
     * Reused result of getViewRectOfNavElement, so each call overwrites the rectangle handed out
     * by the previous one.
     */
    private com.brilaro.wdg.RectF viewRectOfSelectedDot = new com.brilaro.wdg.RectF();
    /**
     * Target y for the delete animation: the active dot flies to this height, and beginAnimations
     * hides it once it gets there.
     */
    private float mainDotMaxHeight = 0;

    /**
     * Slower easing value used while pages are added or deleted.
     */
    private final float deleteAddAnimationSpeed = 400;

    private UIController mController;
    /**
     * Round-robin cursor into mBmpMask, advanced on each preview drawn in drawDot.
     */
    private int mPrevI;
    /**
     * Dots within this many positions of the active dot may be drawn as page previews instead of
     * plain dots, and they are painted last so they overlap the rest.
     */
    private int nrOfDrawnBitmapsOnEachSide = 1;

    private static boolean DEBUG_CHANGE_NR_OF_DRAWN_BITMAPS_DYNAMICALLY = false;

    public ViewFlowVectorNavPage(UIController ctrl, UIS_Editor.IProjectNavigation navigation) {
        super(ctrl.getContext(), navigation);
        // Resets the shared static speed, including any value set through showSetSpeedDialog.
        speed = standardSpeed;
        bitmapPaint = new Paint();
        trashBitmap = BitmapFactory.decodeResource(ctrl.getContext().getResources(), R.drawable.storyboard_remove_page);

        mPaintMaskDst = new Paint();
        mPaintMaskDst.setColor(Color.WHITE);
        mPaintMaskDst.setAntiAlias(true);

        mPaintMaskSrc = new Paint();
        // With SRC_IN the preview drawn through mPaintMaskSrc keeps only pixels where the white
        // rounded rectangle from mPaintMaskDst already lies, which gives the preview rounded
        // corners.
        mPaintMaskSrc.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mPaintMaskSrc.setAntiAlias(true);

        mPaintPageNumber = new Paint();

        getContext().getResources().getColor(R.color.fg_80);
        // Page number text is filled with a repeating tiled bitmap instead of a flat color.
        mPaintPageNumber.setShader(new BitmapShader(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bg_80), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

        mController = ctrl;
        // mBmpMask is still null here, so this always allocates the first set of mask bitmaps.
        updateNumberOfDrawnBitmaps(nrOfDrawnBitmapsOnEachSide);
    }

    /**
     * Shifts each channel around the 0–255 range and forces full opacity: red and blue move by +64
     * and green by +192, so red 200 becomes (200 + 64) % 256 = 8.
     */
    int complementaryColor(int color) {
        return Color.argb(255, (Color.red(color) + 256 / 4) % 256, (Color.green(color) + 256 - 256 / 4) % 256, (Color.blue(color) + 256 / 4) % 256);
    }

    /**
     * Rebuilds the mask bitmaps on the first call or when the count changes, with 2 * newNr + 1 of
     * them, one per preview slot from left to right of the active dot (newNr 1 gives 3).
     */
    private void updateNumberOfDrawnBitmaps(int newNr) {
        if (mBmpMask == null || newNr != nrOfDrawnBitmapsOnEachSide) {
            nrOfDrawnBitmapsOnEachSide = Math.max(1, newNr);
            // Side length is 23 standard radii, the width of a preview at the largest detached
            // factor 11.5; a radius of 10 px gives 230 px square bitmaps.
            final int bmpSize = (int) (mDotStandardRadius * 11.5f * 2);
            mBmpMask = new Bitmap[2 * newNr + 1];
            for (int i = 0; i < mBmpMask.length; i++) {
                mBmpMask[i] = Bitmap.createBitmap(bmpSize, bmpSize, Bitmap.Config.ARGB_8888);
            }
        }
    }

    /**
     * Returns the first selected dot, or 0 when none is selected or the array is empty.
     */
    private int getSelectedDotIndex() {
        final int dotsLength = dots.length;
        for (int i = 0; i < dotsLength; i++) {
            if (dots[i] != null && dots[i].isSelected()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Offset from the active dot to the midpoint of its two neighbours; for example neighbours at
     * x 100 and 140 with the active dot at 110 give 120 − 110 = 10. The result stays 0 when the
     * active index is below 2 or is the last index, because the check needs mDotActive − 1 > 0.
     */
    private float getDiffToNextDot() {
        float diff = 0;
        if (mDotActive - 1 > 0 && mDotActive + 1 < dots.length) {
            diff = ((dots[mDotActive + 1].getxPosition() - dots[mDotActive - 1].getxPosition()) / 2) + dots[mDotActive - 1].getxPosition();
        }
        if (diff > 0) {
            return diff - dots[mDotActive].getxPosition();
        }
        return diff;
    }

    /**
     * Debug-style dialog that changes the shared animation speed for every instance; the
     * number-only input type limits the keyboard to digits.
     */
    public static void showSetSpeedDialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { // Sets the animation speed
                String inputResult = input.getText().toString().trim();
                float value;
                try {
                    // Empty or unparsable text becomes 0, which fails the positive check below and
                    // shows the toast instead of changing speed.
                    value = Float.parseFloat(inputResult);
                } catch (NumberFormatException e) {
                    value = 0;
                }
                if (value > 0) {
                    speed = value;
                } else {
                    Toast.makeText(context, "Only values > 0 are allowed!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public synchronized void setGrpId(GroupId grpId) {
        super.setGrpId(grpId);
    }

    /**
     * Drops every dot to the baseline with size 0 so the easing grows them back in, and sets
     * dotsLifted so setMainDotPosition can finish the settle once the dots reach the line.
     */
    @Override
    protected synchronized void show() {
        setWillNotDraw(false);
        for (int i = 0; i < mDotCount && i < dots.length; i++) {
            dots[i].setyPosition(getStandardDotHeight());
            dots[i].setSize(0);
        }
        lastSystemTime = System.currentTimeMillis();
        dotsLifted = true;
        isInXBoundaries = false;
        setGrpId(mPrjNav.getCurrentGrpId());
        invalidate();
    }

    @Override
    protected synchronized void hide() {
        setWillNotDraw(true);
    }

    @Override
    protected void onGroupAdded(GroupId groupId) {

        updateAllGroupStatesAsync();
        // The rest of the work runs on mExec after taking mStateLock; if waiting for the lock is
        // interrupted, the task returns without touching any state.
        Task.create(mExec, () -> {
                    try {
                        mStateLock.lock();
                    } catch (InterruptedException e) {
                        return Result.none();
                    }
                    synchronized (ViewFlowVectorNavPage.this) {
                        try {
                            // A multi-dot delete still in progress is finished first so the dot
                            // array already has the reduced length before a new insertion is
                            // placed.
                            if (inMultiDotDeleteAnimation) {
                                afterMultiDotDelete();
                            }
                            // The insertion index is recorded only once per setDotCount call; a
                            // group not found (index below 0) is placed at the end, mDotCount.
                            if (setDotCountCalled) {
                                dotAddRemovalPosition = getGrpIndex(groupId);
                                if (dotAddRemovalPosition < 0) {
                                    dotAddRemovalPosition = mDotCount;
                                }
                                if (dotAddRemovalPosition < 0) {
                                    dotAddRemovalPosition = 0;
                                }
                                setDotCountCalled = false;
                            }
                            // Restarts the frame clock only when nothing is animating, so the next
                            // frame does not see a huge deltaTime.
                            if (animationEnded && dotsHaveReachedGround()) {
                                lastSystemTime = System.currentTimeMillis();
                            }
                        } finally {
                            postInvalidate();
                            mStateLock.unlock();
                        }
                    }
                    return Result.none();
                }
        );
    }

    @Override
    protected synchronized void onGroupRemoved(GroupId groupId) {

        Task.create(mExec, () -> {
                    try {
                        mStateLock.lock();
                    } catch (InterruptedException e) {
                        return Result.none();
                    }

                    try {
                        synchronized (ViewFlowVectorNavPage.this) {
                            // A group no longer present is treated as removed past the end, at
                            // index getGroupCount().
                            if (getGrpIndex(groupId) == -1) {
                                dotAddRemovalPosition = mPrjNav.getGroupCount();
                            } else {
                                dotAddRemovalPosition = getGrpIndex(groupId);
                            }
                            if (animationEnded && dotsHaveReachedGround()) {
                                lastSystemTime = System.currentTimeMillis();
                                postInvalidate();
                            }
                        }
                    } finally {
                        mStateLock.unlock();
                    }
                    return Result.none();
                }
        );
    }

    /**
     * The dotCount argument is not used; the new count is taken from stateList. A shrink that does
     * not follow a normal delete starts a multi-dot delete animation, a growth builds a longer
     * array with falling new dots, and otherwise a pending refresh after a normal delete resizes
     * or re-blends the array.
     */
    @Override
    protected synchronized void setDotCount(int dotCount, List<GetGroupStateResult> stateList) {
        int newDotCount = stateList.size();
        super.setDotCount(newDotCount, stateList);
        int delta = 0;
        int length = dots.length;

        // After a single-dot delete afterNormalDelete is true, so the shrink skips this branch and
        // is handled by the refresh branch below, because dotsSet was cleared when that delete
        // finished.
        if (newDotCount < length && !afterNormalDelete) {
            startMultidotDeleteAnimation(length, newDotCount);
            dotsSet = true;
        } else if (newDotCount > length) {
            // Page(s) added
            delta = newDotCount - length;
            dotsAdded = true;
            speed = deleteAddAnimationSpeed;
            // Puts the virtual finger over the insertion slot so the distance-based scaling in
            // calculateSideDot centres there.
            currentTouchX = getStandardDotValue(dotAddRemovalPosition).getxPosition();
            createNewDotArray(newDotCount, length);
            // An insertion at the second-to-last slot of the grown array is remapped to
            // getGroupCount() − 2.
            if (dotAddRemovalPosition == dots.length - 2) {
                dotAddRemovalPosition = mPrjNav.getGroupCount() - 2;
            }
            invalidatePreviews(mDotSelected, mDotCount - 1);
            blendInLastDots = true;
            dotsSet = true;

            setmDotActive(getGrpIndex(mPrjNav.getCurrentGrpId()));
            setDotValues(delta, stateList);
            // Moves every dot from the insertion index one spacing left of its current x;
            // beginAnimations then eases each into its standard slot, so the row visibly opens a
            // gap.
            for (int i = dotAddRemovalPosition; i < dots.length; i++) {
                dots[i].setxPosition(dots[i].getxPosition() - mDotStandardDistance);
            }
        } else if (!dotsSet && !inDeleteAnimation && !inMultiDotDeleteAnimation) {
            // Refresh branch: snaps the last dot to its resting x, then either re-blends at equal
            // length or rebuilds the array to the new length before refilling values.
            dots[dots.length - 1].setxPosition(getStandardDotValue(dots.length - 1).getxPosition());
            if (newDotCount == length) {
                blendInLastDots = true;
                invalidatePreviews(mIndexToInvalidateAfterMove, mDotCount - 1);
            } else {
                createNewDotArray(newDotCount, length);
                invalidatePreviews(0, mDotCount - 1);
            }
            dotsSet = true;
            setDotValues(1, stateList);
        }

        // Cleared so only the first setDotCount after a normal delete is routed away from the
        // multi-dot animation.
        afterNormalDelete = false;

        setSelectedDot();
        setDotCountCalled = true;
        // When more than two dots are crowded closer than twice the standard size, the radius
        // becomes width / count / 2 in integer division; a width of 1000 with 60 dots gives 1000 /
        // 60 = 16, then 16 / 2 = 8.
        if (mDotCount > 2 && mDotStandardDistance < getDotStandardSize() * 2) {
            mDotStandardRadius = (int) mWidth / mDotCount / 2;
        } else {
            mDotStandardRadius = getDotStandardSize();
        }

        if (DEBUG_CHANGE_NR_OF_DRAWN_BITMAPS_DYNAMICALLY) {
            updateNumberOfDrawnBitmaps(dots.length / 16);
        }

        // Restarts the frame clock so the animations started above begin from a small deltaTime.
        lastSystemTime = System.currentTimeMillis();

        // hide() sets willNotDraw, so no frame is requested while the view is hidden.
        if (!willNotDraw()) {
            postInvalidate();
        }
    }

    @Override
    public com.brilaro.wdg.RectF getViewRectOfNavElement(GroupId groupId) {


        int index = getGrpIndex(groupId);
        // Returns a zero-width rectangle at the dot's resting x and at its baseline y plus size; a
        // group not in the row gets a 2 px square at the horizontal centre of the baseline.
        if (index >= 0 && index < dots.length) {
            Dot dot = getStandardDotValue(index);
            viewRectOfSelectedDot.set(dot.getxPosition(), dot.getyPosition() + dot.getSize(), dot.getxPosition(), dot.getyPosition() + dot.getSize());
        } else {
            viewRectOfSelectedDot.set(getMeasuredWidth() / 2 - 1, getStandardDotHeight() - 1, getMeasuredWidth() / 2 + 1, getStandardDotHeight() + 1);
        }
        return viewRectOfSelectedDot;
    }

    @Override
    public void updateGroupState(GroupId groupId) {
        int index = getGrpIndex(groupId);
        updateDotGroupState(index);
        invalidate();
    }

    @Override
    public void updateAllGroupStates() {
        updateAllGroupStatesAsync();
    }

    /**
     * The gap to close is one spacing per removed dot; with 3 removed dots and a 20 px spacing,
     * xAxisRemoveOffset becomes 60.
     */
    private void startMultidotDeleteAnimation(int lastLength, int nrOfCurrentDots) {
        float pxlOffset = mDotStandardDistance * (lastLength - nrOfCurrentDots);
        xAxisRemoveOffset = pxlOffset;
        nrOfRemovedDots = lastLength - nrOfCurrentDots;
        speed = deleteAddAnimationSpeed;
        inMultiDotDeleteAnimation = true;
    }

    /**
     * Copies the first min(old, new) dots into fresh Dot objects so later edits do not touch the
     * old array; slots past the old length stay null.
     */
    private void createNewDotArray(int newDotCount, int oldDotCount) {
        Dot[] newDots = new Dot[newDotCount];
        for (int i = 0; i < oldDotCount && i < newDotCount; i++) {
            newDots[i] = new Dot();
            if (dots[i] != null) {
                newDots[i].copy(dots[i]);
            }
        }
        dots = newDots;
    }

    @Override
    protected void setSelectedDot() {

        for (int i = 0; i < dots.length; i++) {
            if (dots[i] != null) {
                // Since && binds tighter than ||, the active dot is selected outside sorting mode
                // and the page being moved is selected inside it.
                if (i == mDotActive && !inSortingMode || i == mIndexOfPageToMove && inSortingMode) {
                    dots[i].setSelected(true);
                } else {
                    dots[i].setSelected(false);
                }
            }
        }
        // mIndexToInvalidateAfterMove of −1 means no move is pending, so only the range between
        // the moved page and the active dot is refreshed.
        if (mIndexToInvalidateAfterMove != -1) {
            invalidatePreviews(mIndexToInvalidateAfterMove, mDotCount - 1);
        } else {
            invalidatePreviews(mIndexOfPageToMove, mDotActive);
        }
        invalidatePreviews(mDotActiveLast, mDotActive);
    }

    /**
     * For each dot index, finds the state whose groupId matches the ordered group id at that
     * index; indices without a matching state keep their old values. Fallback x advances by one
     * spacing per index, so unset dots land in the standard layout.
     */
    private synchronized void setDotValues(int delta, List<GetGroupStateResult> newDotCount) {
        final long sTime = PerfCtr.startMeasure();
        final float standardDotHeight = getStandardDotHeight();
        float xPosition = getStartOfDots();

        List<GroupId> groupIds = mPrjNav.getGroupIdsOrdered();

        for (int i = 0; i < dots.length; i++) {
            UIS_Editor.IProjectNavigation.GroupState dotState = null;
            for (GetGroupStateResult r : newDotCount) {
                if (r.groupId.equals(groupIds.get(i))) {
                    dotState = r.groupState;
                    break;
                }
            }

            // Dots with no matching state are skipped, and xPosition does not advance for them.
            if (dotState == null) {
                continue;
            }

            boolean isGroupPresent = groupIds != null && groupIds.size() > i && groupIds.get(i) != null;

            if (dots[i] == null) {
                dots[i] = new Dot();
            }
            // A value of −1 marks a coordinate or size that has not been set, so only unset dots
            // get their default slot.
            if (dots[i].getxPosition() == -1) {
                dots[i].setxPosition(xPosition);
            }
            dots[i].setVisible(true);
            dots[i].setDrawBitmap(false);
            dots[i].setAngle(0);
            if (isGroupPresent) {
                dots[i].setGroupState(dotState);
            }
            if (dots[i].getyPosition() == -1) {
                dots[i].setyPosition(standardDotHeight);
            }


            // Inserted dots, from dotAddRemovalPosition over delta entries, start enlarged at the
            // top (y 0) while blendInLastDots is set, and then ease down into the row.
            if (i >= dotAddRemovalPosition && i < dotAddRemovalPosition + delta && blendInLastDots) {
                dots[i].setSize((mDotStandardRadius * mDetachedMainDotSize));
                dots[i].setyPosition(0);
            } else if (dots[i].getSize() == -1) {
                dots[i].setSize(mDotStandardRadius);
            }
            xPosition += mDotStandardDistance;
        }
        // Cleared so the fall-in start only happens on the call right after an insertion.
        blendInLastDots = false;
        PerfCtr.stopMeasure("setDotValues", sTime);
    }

    /**
     * Closes the gap by giving each dot after the removal index the x of its right neighbour; with
     * removal index 2 and lastDotCount 5, dots 3 and 4 take the x of dots 4 and 5. Callers pass
     * length − 1 so i + 1 stays in range.
     */
    private void setDotValuesAfterDelete(int removalPosition, int lastDotCount) {
        xAxisRemoveOffset = 0;
        for (int i = 0; i < lastDotCount; i++) {
            if (i > removalPosition) {
                dots[i].setxPosition(dots[i + 1].getxPosition());
            }
        }
    }

    /**
     * Resting slot of a dot: x = start + index × spacing, y on the baseline, size equal to the
     * standard radius. A start of 40 with a spacing of 20 puts index 3 at x 100. A new Dot is
     * returned each time.
     */
    private Dot getStandardDotValue(int dotIndex) {
        float startX = getStartOfDots();
        float standardDotHeight = getStandardDotHeight();
        Dot dot = new Dot();
        dot.setxPosition(startX + dotIndex * mDotStandardDistance);
        dot.setyPosition(standardDotHeight);
        dot.setSize(mDotStandardRadius);
        return dot;
    }

    /**
     * A touch counts as a hit only inside the solid strip along the bottom of the view.
     */
    @Override
    public boolean isHit(MotionEvent event) {
        return !(event.getY() < getMeasuredHeight() - getSolidHeight());
    }

    @Override
    public synchronized boolean onTouch(MotionEvent event) {
        if (event.getAction() == android.view.MotionEvent.ACTION_DOWN || event.getAction() == android.view.MotionEvent.ACTION_MOVE) {

            // A press above the solid strip is refused unless drag-and-drop is running or a long
            // touch is already active.
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN && event.getY() < getMeasuredHeight() - getSolidHeight() && !mIsInDnDMode && !screenTouched) {
                return false;
            }

            // A new press resets the gesture and remembers which dot was active, so drag-and-drop
            // can restore it on release.
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                inSortingMode = false;
                groupState = ATTACHMENT_STATE.ATTACHED;
                afterTouchInXBoundaries = false;
                screenTouched = false;
                afterActionDown = true;
                touchStartTime = event.getEventTime();
                mDotActiveAtTouchDown = mDotActive;
                mDotActiveLast = mDotActive;
                mTriedToChangeUnchangebleGroup = false;
            }
            // Moves that did not start with a press in this view are ignored unless drag-and-drop
            // delivers them.
            if (!afterActionDown && !mIsInDnDMode) {
                return false;
            }

            currentTouchX = event.getX();
            if (isLongTouched(event.getEventTime())) {
                // Reordering needs at least two groups.
                if (mPrjNav.getGroupIdsOrdered().size() <= 1) { // No sorting mode with 0 or 1 Group
                    return false;
                }

                // Operator precedence makes this (last y at or below the threshold while attached)
                // or (detached) or (group not movable, or a failed attempt, while the finger stays
                // at or below the threshold). An immovable page therefore never follows the finger
                // above the detach line.
                if (currentTouchY >= getDetachThreshold() && groupState == ATTACHMENT_STATE.ATTACHED || groupState == ATTACHMENT_STATE.DETACHED // was attached // still attached
                        || (!mPrjNav.isGroupMovable(mPrjNav.getGroupIdsOrdered().get(mDotActive)) || mTriedToChangeUnchangebleGroup) // current group can't be moved
                        && event.getY() >= getDetachThreshold()) {
                    currentTouchY = event.getY();
                    // Keeps y strictly below the complete height, because dotsHaveReachedGround
                    // treats currentTouchY < getCompleteHeight() as not grounded while the finger
                    // is down.
                    if (currentTouchY >= getCompleteHeight()) {
                        currentTouchY = getCompleteHeight() - 1;
                    }
                }

                // The first long touch uses the detach threshold as the last attached height.
                if (lastAttachedY == 0) {
                    lastAttachedY = getDetachThreshold();
                }

                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN || event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
                    screenTouched = true;
                    if (animationEnded && dotsHaveReachedGround()) {
                        lastSystemTime = System.currentTimeMillis();
                        invalidate();
                    }
                }
                if (screenTouched) {
                    // The finger has been raised above the detach line while still attached: the
                    // active dot becomes the grabbed page, and its selection state is remembered
                    // so animateGroupSwitch can carry the selection along.
                    if (event.getAction() == android.view.MotionEvent.ACTION_MOVE && currentTouchY < getDetachThreshold() && groupState == ATTACHMENT_STATE.ATTACHED && afterTouchInXBoundaries) {
                        mDotSelected = getSelectedDotIndex();
                        mDotGrabbed = mDotActive;
                        mIndexOfPageToMove = mDotActive;
                        // Keeps the smallest page index moved since the last refresh, with −1
                        // meaning none, so later preview refreshes start from there.
                        if (mIndexToInvalidateAfterMove == -1) {
                            mIndexToInvalidateAfterMove = mIndexOfPageToMove;
                        }
                        mIndexToInvalidateAfterMove = Math.min(mIndexToInvalidateAfterMove, mIndexOfPageToMove);

                        indexOfPageToMoveSelected = dots[mIndexOfPageToMove].isSelected();
                        // Only a movable group is lifted into sorting mode; otherwise the attempt
                        // flag stops the dot from following the finger until it comes back down.
                        if (mPrjNav.isGroupMovable(mPrjNav.getGroupIdsOrdered().get(mDotActive)) && !mTriedToChangeUnchangebleGroup) {
                            startDetachAnimation();
                            if (!mIsInDnDMode) {
                                inSortingMode = true;
                            }
                        } else {
                            mTriedToChangeUnchangebleGroup = true;
                        }
                    } else if (event.getAction() == android.view.MotionEvent.ACTION_MOVE && currentTouchY >= getDetachThreshold() && groupState == ATTACHMENT_STATE.DETACHED) {
                        // A detached page dragged back below the threshold is re-attached by
                        // startDetachAnimation.
                        startDetachAnimation();

                    } else if (mTriedToChangeUnchangebleGroup && currentTouchY >= getDetachThreshold()) {
                        // Returning below the detach line allows a fresh attempt on an immovable
                        // group.
                        mTriedToChangeUnchangebleGroup = false;
                    }

                    // Recomputes the active dot from the finger's x before any swap or hint
                    // decision.
                    calculateActiveDot(currentTouchX, false, inSortingMode);

                    if (!inSortingMode && !mIsInDnDMode && mPrjNav.isGroupMovable(mPrjNav.getGroupIdsOrdered().get(mDotActive)) && !mTriedToChangeUnchangebleGroup) {
                        mListenerViewHints.showHintWithAllHelpLines();
                    } else if (!inSortingMode && !mIsInDnDMode) {
                        mListenerViewHints.showOnlyDarkBackground();
                    }
                    // Swaps the grabbed dot with the one under the finger only while sorting; the
                    // override ignores it otherwise.
                    animateGroupSwitch(mDotGrabbed, mDotActive);

                    // In drag-and-drop, each new hovered dot restarts the page-switch timer;
                    // leaving a dot cancels the pending switch, and hovering the already selected
                    // page starts none.
                    if (mDotActiveLast != mDotActive && mIsInDnDMode) {
                        mDotActiveLast = mDotActive;
                        cancelLongPageSwitchTimer();
                        if (mDotActive != getSelectedDotIndex()) {
                            mRunChangePage = new Runnable() {
                                @Override
                                public void run() {
                                    drawDnDTimer = false;
                                    switchPage(true);

                                    mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventStoryBoard(StoryboardAction.PHOTO_MOVE);
                                    activePageHasChanged = false;
                                    setSelectedDot();
                                    mDotActiveAtTouchDown = mDotActive;
                                    cancelLongPageSwitchTimer();
                                    lastSystemTime = System.currentTimeMillis();
                                    invalidate();
                                }
                            };
                            // If the finger stays for the full timeout, the runnable switches to
                            // the hovered page and logs a photo move; drawDnDTimer makes drawDot
                            // show the countdown arc meanwhile.
                            postDelayed(mRunChangePage, DND_PAGE_SWITCH_TIMEOUT);
                            dnDStartTime = System.currentTimeMillis();
                            drawDnDTimer = true;
                            if (animationEnded) {
                                lastSystemTime = System.currentTimeMillis();
                                invalidate();
                            }

                        }
                    }
                } else {
                    if (animationEnded && dotsHaveReachedGround()) {
                        lastSystemTime = System.currentTimeMillis();
                        invalidate();
                    }
                    if (!mIsInDnDMode) {
                        return false;
                    }
                }
            } else { // Short touch
                // A press shorter than a long touch keeps the dots grounded at the complete height
                // and only moves the active dot to the finger's x.
                currentTouchY = getCompleteHeight();
                calculateActiveDot(event.getX(), false, inSortingMode);
                afterTouchInXBoundaries = false;
                lastSystemTime = System.currentTimeMillis();
                mListenerViewHints.hideHints();
                invalidate();
                return true;
            }
        } else if (event.getAction() == android.view.MotionEvent.ACTION_UP && screenTouched) { // Touch on screen, finger has been released
            // Drag-and-drop ends with the dot that was active at press time becoming active again.
            if (mWasInDnDMode) {
                setmDotActive(mDotActiveAtTouchDown);
                mWasInDnDMode = false;
            }
            cancelLongPageSwitchTimer();
            currentTouchX = event.getX();
            currentTouchY = event.getY();

            // Released below the detach line while detached: groupsSwitched is set and the page
            // falls back into the row at its new place.
            if (groupState == ATTACHMENT_STATE.DETACHED && currentTouchY >= getDetachThreshold()) {
                groupsSwitched = true;
                startFallingAnimation();

                animateMissingFramesInFalling = true;

            } else if (groupState == ATTACHMENT_STATE.DETACHED && currentTouchY < getDeleteThreshold()) {
                // Released above the delete threshold while detached: the page flies off and is
                // removed once the animation ends.
                startDeleteAnimation();

                animateMissingFramesInFalling = true;

            } else {
                animateMissingFramesInFalling = true;
                startFallingAnimation();
            }

            screenTouched = false;
            afterActionDown = false;
            afterTouchInXBoundaries = false;
            mListenerViewHints.hideHints();
        } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) { // Short touch
            // A short tap switches to the tapped page only if it landed within the dots' x range
            // and no reordering is running.
            afterActionDown = false;

            if (isInXBoundaries && !inSortingMode) {
                switchPage(activePageHasChanged, false);
                activePageHasChanged = false;
            }
            setSelectedDot();
            afterTouchInXBoundaries = false;
            mListenerViewHints.hideHints();
        } else if (event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture drops the dots back without switching page or deleting.
            startFallingAnimation();
            screenTouched = false;
            afterActionDown = false;
            afterTouchInXBoundaries = false;
            currentTouchY = getCompleteHeight();
            mListenerViewHints.hideHints();
        } else if (!mIsInDnDMode) {
            // Any other action outside drag-and-drop clears the whole gesture and reports it as
            // not consumed.
            inSortingMode = false;
            groupState = ATTACHMENT_STATE.ATTACHED;
            screenTouched = false;
            afterActionDown = false;
            afterTouchInXBoundaries = false;
            currentTouchY = getCompleteHeight();
            mListenerViewHints.hideHints();
            if (animationEnded && dotsHaveReachedGround()) {
                lastSystemTime = System.currentTimeMillis();
                invalidate();
            }
            return false;
        }
        // Restarts the frame loop if it had stopped, so touch changes become visible.
        if (animationEnded && dotsHaveReachedGround()) {
            lastSystemTime = System.currentTimeMillis();
            invalidate();
        }
        return true;
    }

    protected void switchPage(boolean pageIsMoved, boolean fromAugmentedPreview) {

        // Analytics are logged only when the page actually changes or was moved, but the base
        // switch runs on every call.
        if (indexSwitchedFrom != mDotActive || pageIsMoved) {
            if (fromAugmentedPreview) {
                mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventStoryBoard(StoryboardAction.GOTO_PREVIEW);
            } else {
                mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventStoryBoard(StoryboardAction.GOTO_TAP);
            }
        }
        super.switchPage(true);
    }

    /**
     * Removes a pending drag-and-drop page switch and hides its countdown; calling it with no
     * timer pending does nothing.
     */
    private void cancelLongPageSwitchTimer() {

        if (mRunChangePage != null) {
            drawDnDTimer = false;
            removeCallbacks(mRunChangePage);

            mRunChangePage = null;
        }
    }

    /**
     * Vertical shift for a lifted dot: minus getMainDotYOffset times a dipToPix value derived from
     * mDetachedMainDotSize, so it changes when that factor switches between 11.5 and 7.5.
     */
    private float getDetachedDotTopOffset() {
        return -getMainDotYOffset() * UIProperties.dipToPix(mDetachedMainDotSize / 3, mDetachedMainDotSize / 3, mDetachedMainDotSize / 3, mDetachedMainDotSize / 6);
    }

    /**
     * Toggles the attachment state from the current y. Lifting is refused during drag-and-drop and
     * vibrates only before sorting mode is entered, which onTouch does right after this call.
     */
    private void startDetachAnimation() {

        if (groupState == ATTACHMENT_STATE.DETACHED && currentTouchY >= getDetachThreshold()) {
            groupState = ATTACHMENT_STATE.ATTACHED;
        } else if (groupState == ATTACHMENT_STATE.ATTACHED && currentTouchY < getDetachThreshold() && !mIsInDnDMode) {
            groupState = ATTACHMENT_STATE.DETACHED;
            if(!inSortingMode){
                vibrator.vibrate(vibrationDuration);
            }
            if (!mIsInDnDMode) {
                mListenerViewHints.showHintWithDeleteLineOnly();
            }
        }
    }

    /**
     * Only retargets the finger to the ground; the per-frame easing moves the dots there.
     */
    private void startFallingAnimation() {
        currentTouchY = getCompleteHeight();
    }

    /**
     * Sends the active dot to the top, grounds lastAttachedY so the side dots settle, and sets a
     * one-spacing x offset so the dots to the right close the gap.
     */
    private void startDeleteAnimation() {

        currentTouchY = mainDotMaxHeight;
        lastAttachedY = getCompleteHeight();
        xAxisRemoveOffset = mDotStandardDistance;
        speed = deleteAddAnimationSpeed;
        inDeleteAnimation = true;
    }

    /**
     * Swaps the dot objects of the grabbed and hovered slots while sorting. If the hovered dot is
     * the selected page, the selection index moves by the swap; for example grabbing index 2 over
     * a selected index 4 gives mDotSelected 4 + (2 − 4) = 2.
     */
    @Override
    protected void animateGroupSwitch(int dotIndexStart, int dotIndexEnd) {
        if (inSortingMode && !groupsSwitched && mPrjNav.isGroupMovable(mPrjNav.getGroupIdsOrdered().get(dotIndexEnd))) {
            Dot dot = dots[mDotGrabbed];
            boolean dragSelected = dots[mDotGrabbed].isSelected();
            boolean hoverSelected = dots[mDotActive].isSelected();

            // When neither dot is the selected page, each slot keeps its own selection flag after
            // the swap, so the highlight stays in place.
            dots[mDotGrabbed] = dots[mDotActive];
            if (!indexOfPageToMoveSelected && !hoverSelected) {
                dots[mDotGrabbed].setSelected(dragSelected);
            } else if (hoverSelected && dotIndexStart != dotIndexEnd) {
                mDotSelected += dotIndexStart - dotIndexEnd;
                activePageHasChanged = true;
            }
            dots[mDotActive] = dot;
            if (!indexOfPageToMoveSelected && !hoverSelected) {
                dots[mDotActive].setSelected(hoverSelected);
            }

            super.animateGroupSwitch(dotIndexStart, dotIndexEnd);
            // Later swaps start from the slot the grabbed page now occupies; a selected grabbed
            // page carries the selection with it.
            mDotGrabbed = dotIndexEnd;
            groupsSwitched = true;
            if (indexOfPageToMoveSelected) {
                mDotSelected = dotIndexEnd;
            }
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (mPrjNav.getGroupCount() == 0) {
            return;
        }
        final long sTime = PerfCtr.startMeasure();
        try {
            beginAnimations();
            // beginAnimations may clamp mDotActive; if it is still out of range, drawing and
            // endAnimations are skipped, so no further frame is requested from here.
            if (mDotActive < 0 || mDotActive >= dots.length) {
                return;
            }
            drawDots(canvas);
            endAnimations();
        } finally {
            PerfCtr.stopMeasure("ViewFlowVectorNavPage.onDraw", sTime);
        }
    }

    /**
     * Baseline y is the middle of the solid strip: a 300 px view with an 80 px strip gives 300 −
     * 40 = 260.
     */
    private float getStandardDotHeight() {
        return getMeasuredHeight() - getSolidHeight() / 2;
    }

    /**
     * Callers add rightShift to x beforehand, and this removes it, so only topShift changes the
     * final y. Each call covers 1 / max(2, speed / deltaTime) of the remaining distance: with
     * speed 100 and a 20 ms frame, x moves from 100 toward 200 by 100 / 5, reaching 120.
     */
    private synchronized Dot calculateVectorDotPosition(int dotIndex, float endX, float endY, float endSize) {

        final float rightShift = getDotStandardSize() * 11;
        final float topShift = getDetachedDotTopOffset();

        endX = endX - rightShift;
        endY = endY + topShift;

        float diffXAxis = Math.abs(endX - dots[dotIndex].getxPosition());
        float diffYAxis = Math.abs(endY - dots[dotIndex].getyPosition());
        float diffSize = Math.abs(endSize - dots[dotIndex].getSize());

        tempDot.clear();
        // A dot already at its target keeps its angle and position; in the other branch the angle
        // stays cleared.
        if (diffXAxis == 0 && diffYAxis == 0) {
            tempDot.setAngle(dots[dotIndex].getAngle());
            tempDot.setxPosition(dots[dotIndex].getxPosition());
            tempDot.setyPosition(dots[dotIndex].getyPosition());
        } else {
            tempDot.setxPosition(dots[dotIndex].getxPosition() - (dots[dotIndex].getxPosition() - endX) / Math.max(2, speed / deltaTime));
            tempDot.setyPosition(dots[dotIndex].getyPosition() - (dots[dotIndex].getyPosition() - endY) / Math.max(2, speed / deltaTime));
        }
        // animationEnded is overwritten on every call, so after each frame it reflects the last
        // tracked dots processed.
        animationEnded = hasAnimationEnded(dotIndex, diffXAxis, diffYAxis, diffSize);

        if (diffSize != 0) {
            tempDot.setSize(dots[dotIndex].getSize() - (dots[dotIndex].getSize() - endSize) / Math.max(2, speed / deltaTime));
        } else {
            tempDot.setSize(dots[dotIndex].getSize());
        }

        tempDot.setDrawBitmap(dots[dotIndex].isDrawBitmap());
        tempDot.setVisible(dots[dotIndex].isVisible());
        tempDot.setSelected(dots[dotIndex].isSelected());
        tempDot.setGroupState(dots[dotIndex].getGroupState());
        return tempDot;
    }

    /**
     * Tracks three dots, the active one, the one at dotAddRemovalPosition and the one after it,
     * each in a sticky flag updated only when that dot is processed or when its index lies past
     * mDotCount. Differences up to 0.25 px count as arrived, and size is checked only for the
     * active dot.
     */
    private synchronized boolean hasAnimationEnded(int dotIndex, float diffXAxis, float diffYAxis, float diffSize) {

        if (dotIndex == mDotActive && (diffXAxis > 0.25f || diffYAxis > 0.25f || diffSize > 0.25f)) {
            activeDotAnimationEnded = false;
        } else if (dotIndex == mDotActive) {
            activeDotAnimationEnded = true;
        }

        if (dotAddRemovalPosition + 1 < mDotCount && dotIndex == dotAddRemovalPosition + 1 && (diffXAxis > 0.25f || diffYAxis > 0.25f)) {
            dotAfterRemovedDotAnimationEnded = false;
        } else if (dotAddRemovalPosition + 1 >= mDotCount || dotIndex == dotAddRemovalPosition + 1) {
            dotAfterRemovedDotAnimationEnded = true;
        }

        if (dotAddRemovalPosition < mDotCount && dotIndex == dotAddRemovalPosition && (diffXAxis > 0.25f || diffYAxis > 0.25f)) {
            removedDotAnimationEnded = false;
        } else if (dotAddRemovalPosition >= mDotCount || dotIndex == dotAddRemovalPosition) {
            removedDotAnimationEnded = true;
        }
        return activeDotAnimationEnded && dotAfterRemovedDotAnimationEnded && removedDotAnimationEnded;
    }

    /**
     * Chooses the active dot's target. Above the detach line it follows the finger enlarged by
     * mDetachedMainDotSize. Once grounded, or when no touch began inside the x range, it returns
     * to its resting slot at the standard radius without a bitmap. In between it grows with
     * closeness to the finger.
     */
    private void setMainDotPosition(float dotX, float dotY, int activeDot) {

        final float standardDotHeight = getStandardDotHeight();
        final float rightShift = getDotStandardSize() * 11;
        final float topShift;
        float dotSizeFactor;
        float sizeScale = 1;
        final float scale;
        final boolean dotVisible;

        if (currentTouchY < getDetachThreshold()) {
            dotSizeFactor = mDetachedMainDotSize;
            dotVisible = true;
            dotsLifted = true;
            dotX = dotX + rightShift;
            topShift = 0;
            scale = getDotStandardSize();
        } else if (dotsHaveReachedGround()  || !afterTouchInXBoundaries) {
            // The shifts added here cancel those applied in calculateVectorDotPosition, so the
            // target is exactly the resting slot.
            dotSizeFactor = 1;
            dotVisible = false;
            topShift = getDetachedDotTopOffset();
            dotX = getStandardDotValue(activeDot).getxPosition() + rightShift;
            dotY = getStandardDotValue(activeDot).getyPosition() - topShift;
            scale = mDotStandardRadius;
        } else {
            // With calculateDotScale at its maximum 4, the size factor becomes 4 × 3 × 0.75 = 9,
            // and sizeScale 0.75 gives a target of 6.75 standard sizes.
            float mDotDifferenceToFinger = calculateDotDifferenceToFinger(activeDot);
            sizeScale = 0.75f;
            dotSizeFactor = calculateDotScale(standardDotHeight, dots[mDotActive].getyPosition(), mDotDifferenceToFinger) * 3;
            dotSizeFactor *= 0.75f;
            dotVisible = true;
            dotsLifted = true;
            topShift = getMainDotYOffset();
            dotX = dotX + rightShift;
            dotY = dotY - topShift;
            scale = getDotStandardSize();
        }

        // While sorting, the dragged dot leans toward the gap between its neighbours by two thirds
        // of the midpoint offset.
        if (inSortingMode) {
            dotX += getDiffToNextDot() / 1.5f;
        }

        final float endSize = scale * dotSizeFactor * sizeScale;
        tempDot.clear();
        tempDot = calculateVectorDotPosition(activeDot, dotX, dotY, endSize);
        tempDot.setDrawBitmap(dotVisible);
        tempDot.setVisible(dots[activeDot].isVisible());
        tempDot.setSelected(dots[activeDot].isSelected());
        tempDot.setGroupState(dots[activeDot].getGroupState());
        dots[activeDot].copy(tempDot);
        // Completes a lift once the finger is up, the dot is back near the line and the animations
        // have ended. A sort commits the reorder, a plain lift switches to the page, and a delete
        // or sort restores the active index to the selected page.
        if (dotsLifted && !screenTouched && dotHaveReachedLineHeight() && animationEnded && !mIsInDnDMode) {

            dotsLifted = false;

            if (inSortingMode) {

                switchGroups(mIndexOfPageToMove, mDotActive);
                if (mDotActive == mDotSelected) {
                    switchPage(activePageHasChanged, true);
                }
            }
            groupState = ATTACHMENT_STATE.ATTACHED;
            if (!inSortingMode && !inDeleteAnimation) {
                switchPage(activePageHasChanged, true);
                activePageHasChanged = false;
            } else {
                setmDotActive(mDotSelected);
            }

            inSortingMode = false;
            setSelectedDot();
        } else if (dotsLifted && dotHaveReachedLineHeight() && animationEnded && mIsInDnDMode) {
            // In drag-and-drop, forgetting the last hovered dot lets the next hover restart the
            // switch timer even over the same dot.
            mDotActiveLast = -1;
        }
    }

    /**
     * Grounded test with a tight 30 dp tolerance, used to decide that a settle or delete has
     * finished.
     */
    private boolean dotHaveReachedLineHeight() {
        return dotsHaveReachedGround(UIProperties.dipToPix(30f));
    }

    /**
     * Grounded test with a larger tolerance from a four-argument dipToPix, used to stop the bulge
     * and preview effects early.
     */
    private boolean dotsHaveReachedGround() {
        return dotsHaveReachedGround(UIProperties.dipToPix(105f, 105f, 115f, 40f));
    }

    /**
     * Small vertical lift of the main dot above the finger or baseline.
     */
    private int getMainDotYOffset() {
        return UIProperties.dipToPix(10f, 10f, 5f, 5f);
    }

    /**
     * Computes a side dot's target from its horizontal distance to the finger. The curve grows as
     * the finger rises: the factor 6 − touchY × 5 / height is 1 at the bottom edge and 6 at the
     * top.
     */
    private void calculateSideDot(int dotIndex, float touchY) {

        final float yOffsetConstant = 6;
        final float dotYBase = getStandardDotHeight();
        // Negative because moving up the screen means decreasing y.
        final float curve = -UIProperties.dipToPix(90f, 90f, 90f, 45f) * (yOffsetConstant - (touchY * (yOffsetConstant - 1) / getMeasuredHeight()));

        float mDotDifferenceToFinger = calculateDotDifferenceToFinger(dotIndex);
        float dotSizeFactor = calculateDotScale(dotYBase, dots[dotIndex].getyPosition(), mDotDifferenceToFinger);
        float invertedDotHeight = calculateDotHeight(dotYBase, dots[dotIndex].getyPosition(), mDotDifferenceToFinger);

        final float topShift = -getDetachedDotTopOffset();
        final float rightShift = getDotStandardSize() * 11;
        float endX = getStandardDotValue(dotIndex).getxPosition() + rightShift;
        float endSize;
        float dotY;
        boolean dotVisible = false;

        // During a delete above the threshold, while a removal offset is pending, or while dots
        // are being added, side dots stay flat at the standard radius.
        if (currentTouchY < getDeleteThreshold() || xAxisRemoveOffset != 0 || inMultiDotDeleteAnimation || dotsAdded) {
            endSize = mDotStandardRadius;
            dotY = topShift + 0;
        } else if (!(dotIndex < mDotActive - nrOfDrawnBitmapsOnEachSide || dotIndex > mDotActive + nrOfDrawnBitmapsOnEachSide) && !dotsHaveReachedGround() && afterTouchInXBoundaries && inSortingMode) {
            // Storyboard -> Preview
            endSize = getDotStandardSize() * dotSizeFactor * 2;
            // Near neighbours of a page being sorted become previews twice as large as in the
            // plain storyboard case.
            dotY = topShift + curve * 0.75f * invertedDotHeight;
            dotVisible = true;
        } else if (dotIndex < mDotActive - nrOfDrawnBitmapsOnEachSide || dotIndex > mDotActive + nrOfDrawnBitmapsOnEachSide || dotsHaveReachedGround() || !afterTouchInXBoundaries) {
            // no Preview
            if (!dotsHaveReachedGround() && afterTouchInXBoundaries) {
                endSize = dotSizeFactor * mDotStandardRadius;
                dotY = topShift + curve * 0.75f * invertedDotHeight;
            } else {
                endSize = mDotStandardRadius;
                dotY = topShift + 0;
            }
        } else {
            // Storyboard
            endSize = getDotStandardSize() * dotSizeFactor * 1;
            dotY = topShift + curve * 0.75f * invertedDotHeight;
            dotVisible = true;
        }
        // After a release, or below the delete threshold, dots right of the active one move left
        // by the pending removal offset to close the gap.
        if (dotIndex > mDotActive && currentTouchY >= getDeleteThreshold()) {
            endX -= xAxisRemoveOffset; // Handle removal of dot X offset
        }
        // While touching, neighbours are pushed away from the active dot by its size in dp per
        // index step plus 10 standard sizes minus one spacing. Steps are capped at dots.length /
        // 24, so a row of 10 dots gives a cap of 0 and every neighbour gets only the constant
        // push.
        if (dotIndex > mDotActive && currentTouchY >= getDeleteThreshold() && screenTouched) {
            if (dotIndex - mDotActive > dots.length / 24) { // Handle removal of last dot: Don't keep adding offset to current index to avoid huge jumps
                endX += (dots[mDotActive].getSize() / UIProperties.dipToPix(1f) * (dots.length / 24)) + (getDotStandardSize() * 10 - mDotStandardDistance);
            } else {
                endX += (dots[mDotActive].getSize() / UIProperties.dipToPix(1f) * (dotIndex - mDotActive)) + (getDotStandardSize() * 10 - mDotStandardDistance);
            }
        } else if (currentTouchY >= getDeleteThreshold() && screenTouched) {
            if (mDotActive - dotIndex > dots.length / 24) { // Handle removal of first dot: Don't keep subtracting offset to current index to avoid huge jumps
                endX -= (dots[mDotActive].getSize() / UIProperties.dipToPix(1f) * (dots.length / 24)) + (getDotStandardSize() * 10 - mDotStandardDistance);
            } else {
                endX -= (dots[mDotActive].getSize() / UIProperties.dipToPix(1f) * (mDotActive - dotIndex)) + (getDotStandardSize() * 10 - mDotStandardDistance);
            }
        } else if (dotIndex > mDotActive && currentTouchY < getDeleteThreshold()) {
            // Above the delete threshold, dots right of the active one already slide one spacing
            // left to preview the gap.
            endX -= mDotStandardDistance;
        }
        // The baseline is the reference, and dotY only adds the curve lift and top shift.
        float endY = getStandardDotValue(dotIndex).getyPosition() + dotY;
        tempDot.clear();
        tempDot = calculateVectorDotPosition(dotIndex, endX, endY, endSize);
        tempDot.setDrawBitmap(dotVisible);
        tempDot.setVisible(dots[dotIndex].isVisible());
        tempDot.setSelected(dots[dotIndex].isSelected());
        tempDot.setGroupState(dots[dotIndex].getGroupState());
        dots[dotIndex].copy(tempDot);
    }

    /**
     * Signed distance from the dot, corrected by the left offset, to the finger, in units of 1200
     * dp; a dot 1200 dp right of the finger gives 1.
     */
    private float calculateDotDifferenceToFinger(int dotIndex) {
        return ((dots[dotIndex].getxPosition() + getLeftOffsetCorrection()) - currentTouchX) / UIProperties.dipToPix(1200f);
    }

    /**
     * The active dot is skipped here and handled by setMainDotPosition, except when it sits at the
     * removal index during a multi-dot delete. Removed dots fly to the top enlarged; all others
     * become side dots.
     */
    @Override
    protected synchronized void beginAnimations() {

        if (dots == null || dots.length <= 0) {
            return;
        }

        for (int i = 0; i < dots.length; i++) {
            if (dots[i] == null) {
                continue;
            }

            if ((i == mDotActive && i != dotAddRemovalPosition) || (i == mDotActive && !inMultiDotDeleteAnimation)) {
                continue;
            }

            // Dots in the removed range rise to y 0 at the resting x, with no horizontal removal
            // offset.
            if (inMultiDotDeleteAnimation && i >= dotAddRemovalPosition && i < dotAddRemovalPosition + nrOfRemovedDots && dotAddRemovalPosition >= 0) {
                final float rightShift = getDotStandardSize() * 11;
                float endX;
                endX = getStandardDotValue(i).getxPosition(); // No XOffset for Multidot-Delete!
                endX = endX + rightShift;

                final float endSize = mDotStandardRadius * mDetachedMainDotSize;
                tempDot.clear();
                tempDot = calculateVectorDotPosition(i, endX, 0, endSize);
                tempDot.setDrawBitmap(false);
                tempDot.setVisible(true);
                tempDot.setSelected(dots[i].isSelected());
                dots[i].copy(tempDot);

                // Once the first removed dot is within 10 dp of the top, the array is shrunk and
                // the survivors are snapped into place.
                if (dots[dotAddRemovalPosition].getyPosition() <= UIProperties.dipToPix(10f)) {
                    afterMultiDotDelete();
                }
            } else if (groupState == ATTACHMENT_STATE.DETACHED) {
                // While detached, side dots use the height frozen at detach time, so their curve
                // does not follow the lifted finger.
                calculateSideDot(i, lastAttachedY);
            } else {
                calculateSideDot(i, currentTouchY);
            }
        }

        // Keeps the active index inside an array that may have just shrunk.
        while (mDotActive >= dots.length) {
            setmDotActive(dots.length - 1);
        }
        if (mDotActive < 0) {
            return;
        }

        // Skipped when the active dot is being removed by the multi-dot animation above.
        if (mDotActive != dotAddRemovalPosition || !inMultiDotDeleteAnimation) {
            setMainDotPosition(currentTouchX, currentTouchY, mDotActive);
        }

        // After release the bulge reduction climbs by 0.2 per frame up to 4, which flattens the
        // size curve in calculateDotScale; it is 0 while touching.
        if (dotsLifted && !screenTouched) {
            mDecreaseDotSize = Math.min(4f, mDecreaseDotSize + 0.2f);
        } else if (!screenTouched) {
            mDecreaseDotSize = 4f;
        } else {
            mDecreaseDotSize = 0;
        }

        // Freezes the side-dot height at ground level while lifted, and records the finger height
        // and the smaller size factor while the finger is low and the grabbed index is valid.
        if (groupState == ATTACHMENT_STATE.DETACHED && currentTouchY < getDetachThreshold()) {
            lastAttachedY = getCompleteHeight();
            mDetachedMainDotSize = 11.5f;
        } else if (currentTouchY >= getDetachThreshold() && mDotGrabbed < sortedGrpIdList.size()
                && sortedGrpIdList.get(mDotGrabbed) != null && mPrjNav.getGroupIdsOrdered() != null && mDotGrabbed < mPrjNav.getGroupCount()
                && mPrjNav.getGroupIdsOrdered().get(mDotGrabbed) != null) {
            lastAttachedY = currentTouchY;
            mDetachedMainDotSize = 7.5f;
        }

        // Add animations end, and the normal speed returns, once everything has settled and no
        // multi-dot delete is running.
        if (!inMultiDotDeleteAnimation && animationEnded) {
            speed = standardSpeed;
            dotsAdded = false;
        }

        if (inDeleteAnimation) {
            // When the deleted dot reaches the top, it is hidden, restored to the standard radius
            // and the finger target is reset to the ground.
            if (dots[mDotActive].getyPosition() <= mainDotMaxHeight) {
                dots[mDotActive].setVisible(false);
                speed = standardSpeed;
                groupState = ATTACHMENT_STATE.ATTACHED;
                inSortingMode = false;
                currentTouchY = getCompleteHeight() + getMainDotYOffset();
                dots[mDotActive].setSize(mDotStandardRadius);
            }
            // When the row has settled, the removal is committed: the last dot is hidden, the gap
            // is closed and the group is removed. dotsSet false with afterNormalDelete true routes
            // the next setDotCount to its refresh branch.
            if (dotHaveReachedLineHeight() && animationEnded) {
                inDeleteAnimation = false;
                dots[dots.length - 1].setVisible(false);
                dotAddRemovalPosition = dots.length - 1;
                setDotValuesAfterDelete(mIndexOfPageToMove, dots.length - 1);
                dotsSet = false;
                afterNormalDelete = true;
                removeGroup(mIndexOfPageToMove);
                if (mIndexOfPageToMove < mDotActive) {
                    setmDotActive(mDotActive - 1);
                    setSelectedDot();
                }

                // Applies group states that arrived during the animation and were deferred.
                if (updateGroupStatesAfterEndOfAnimation && mCurrentGroupStates != null) {
                    for (int i = 0; i < mCurrentGroupStates.size(); i++) {
                        dots[i].setGroupState(mCurrentGroupStates.get(i).groupState);
                    }
                    updateGroupStatesAfterEndOfAnimation = false;
                }
            }
        }
    }

    /**
     * Ends a multi-dot delete by shrinking the array by the removed count, only if dots remain,
     * refilling values from the last fetched states and snapping every dot from the removal index
     * onward to its resting slot.
     */
    private synchronized void afterMultiDotDelete() {
        speed = standardSpeed;
        inMultiDotDeleteAnimation = false;
        xAxisRemoveOffset = 0;
        if (dots.length - nrOfRemovedDots > 0) {
            createNewDotArray(dots.length - nrOfRemovedDots, dots.length);
        }
        setDotValues(1, mCurrentGroupStates);
        for(int i = dotAddRemovalPosition; i < dots.length; i++){
            dots[i].setxPosition(getStandardDotValue(i).getxPosition());
            dots[i].setyPosition(getStandardDotValue(i).getyPosition());
            dots[i].setSize(getStandardDotValue(i).getSize());
        }
        setSelectedDot();
    }

    @Override
    protected void endAnimations() {

        long systemTime = System.currentTimeMillis();
        // Frame time in milliseconds since the previous frame, read by the easing on the next
        // frame.
        deltaTime = systemTime - lastSystemTime;
        lastSystemTime = systemTime;

        // Another frame is requested while any movement, delete, add or press is still in
        // progress; otherwise the loop stops until something invalidates.
        if (!animationEnded || inMultiDotDeleteAnimation || inDeleteAnimation || !dotHaveReachedLineHeight() || afterActionDown || dotsAdded || blendInLastDots) {
            invalidate();
        }
    }

    /**
     * Painting order makes nearer dots overlap farther ones: dots outside the preview range first,
     * then previews from far to near on each side, and the active dot last.
     */
    private void drawDots(Canvas canvas) {
        for (int i = 0; i < dots.length; i++) {
            if (i < mDotActive - nrOfDrawnBitmapsOnEachSide || i > mDotActive + nrOfDrawnBitmapsOnEachSide) {
                drawDot(canvas, i);
            }
        }

        for (int i = mDotActive - nrOfDrawnBitmapsOnEachSide; i < mDotActive; i++) {
            if (i < 0) {
                continue;
            }
            drawDot(canvas, i);
        }

        for (int i = mDotActive + nrOfDrawnBitmapsOnEachSide; i > mDotActive; i--) {
            if (i >= dots.length) {
                continue;
            }
            drawDot(canvas, i);
        }

        drawDot(canvas, mDotActive);
    }

    /**
     * Draws one dot in a canvas translated to its position. Dots inside the preview range with the
     * bitmap flag set show a clipped page preview with a border, optional trash icon, countdown
     * and page number; all others are plain dots.
     */
    private void drawDot(Canvas canvas, int i) {
        if (i < 0 || i >= dots.length) {
            return;
        }
        Dot dot = dots[i];
        if (!dot.isVisible()) {
            return;
        }
        canvas.save();
        canvas.translate(dot.getxPosition(), dot.getyPosition());
        canvas.rotate((float) dot.getAngle());

        // The active page drawn semi-transparent while it is being sorted and attached.
        if (i >= mDotActive - nrOfDrawnBitmapsOnEachSide && i <= mDotActive + nrOfDrawnBitmapsOnEachSide && dot.isDrawBitmap()) {
            if (i == mDotActive && inSortingMode && groupState == ATTACHMENT_STATE.ATTACHED) {
                bitmapPaint.setAlpha(150);
            } else {
                bitmapPaint.setAlpha(255);
            }

            // Mask bitmaps are reused round-robin, one per preview slot, and cleared before each
            // use.
            Bitmap bmpMask = mBmpMask[mPrevI++];
            mPrevI = mPrevI % mBmpMask.length;
            bmpMask.eraseColor(Color.TRANSPARENT);
            Canvas maskCanvas = new Canvas(bmpMask);

            // The preview rectangle spans 2 × size in width and height above the dot origin;
            // offsetting it by (size, 2 × size) moves it to (0, 0), and the mask canvas centres it
            // in the bitmap.
            RectF rect = new RectF(-dot.getSize(), -dot.getSize() * 2, dot.getSize(), 0);
            float x = -rect.left;
            float y = -rect.top;
            rect.offset(x, y);

            maskCanvas.translate(bmpMask.getWidth() / 2 - rect.width() / 2, bmpMask.getHeight() / 2 - rect.height() / 2);
            maskCanvas.drawRoundRect(rect, 20, 20, mPaintMaskDst);

            if (sortedGrpIdList.size() > i && previewEngine != null) {
                // Scales the preview engine's drawing so a dot twice the size wide matches 60 dp;
                // a size of 30 dp gives a scale of 1.
                float sclX = (dot.getSize() * 2) / UIProperties.dipToPix(60f);
                float sclY = (dot.getSize() * 2) / UIProperties.dipToPix(60f);
                maskCanvas.scale(sclX, sclY);
                previewEngine.draw(new AndroidCanvas(maskCanvas), new AndroidPaint(mPaintMaskSrc), sortedGrpIdList.get(i));
            }

            // Border rectangle 1 dp larger on each side, highlighted when the dot is selected.
            canvas.drawRoundRect(new RectF(-dot.getSize() - UIProperties.dipToPix(1f), -dot.getSize() * 2 - UIProperties.dipToPix(1f), dot.getSize() + UIProperties.dipToPix(1f), 0 + UIProperties.dipToPix(1f)), 20, 20, dot.isSelected() ? mPaintPageDotActive : mPaintPageDot);
            if (previewEngine != null) {
                // Drawing at −x − W/2 + w/2 puts the rectangle inside the bitmap back onto (−size,
                // −2 × size), exactly under the border.
                canvas.drawBitmap(bmpMask, -x - bmpMask.getWidth() / 2 + rect.width() / 2, -y - bmpMask.getHeight() / 2 + rect.height() / 2, null);
            }


            // The trash icon marks a detached active page held above the delete threshold, inset
            // by 8 px.
            if (groupState == ATTACHMENT_STATE.DETACHED && i == mDotActive && currentTouchY < getDeleteThreshold()) {
                srcRect.set(0, 0, trashBitmap.getWidth(), trashBitmap.getHeight());
                dstRect.set(((int) -dot.getSize()) + 8, (int) (dot.getSize() * -2 + 8), ((int) (dot.getSize() - 8)), -8);
                canvas.drawBitmap(trashBitmap, srcRect, dstRect, bitmapPaint);
            }
            if (drawDnDTimer && i == mDotActive) {
                drawTimer(canvas, dot);
            }

            if (i == mDotActive) {
                // Above the delete threshold the label shows the number of the page being moved;
                // otherwise it shows this dot's number.
                drawPageNumber(canvas, !(currentTouchY >= getDeleteThreshold()) ? mIndexOfPageToMove : i, mPaintPageNumber, 0, (int) (-dot.getSize() * 2) - UIProperties.dipToPix(8f), dot.getSize() / 2.5f);
            }
        } else {
            drawDotWithoutBitmap(canvas, i);
        }

        canvas.restore();
    }

    /**
     * Draws a page label centred on x with its baseline at y on a rounded background; a null label
     * draws nothing.
     */
    private void drawPageNumber(Canvas canvas, int index, Paint paint, int x, int y, float textFontSize) {
        String str = mPrjNav.getFormattedPageNumber(index);
        if (str == null) {
            return;
        }

        Rect rect = new Rect();
        int padding = UIProperties.dipToPix(3f);

        paint.setTextSize(textFontSize);
        paint.getTextBounds(str, 0, str.length(), rect);

        canvas.drawRoundRect(new RectF(x - (rect.right - rect.left) / 2f - padding, y - (rect.bottom - rect.top) - padding, x + (rect.right - rect.left) / 2f + padding, y + padding), UIProperties.dipToPix(3f), UIProperties.dipToPix(3f), mPaintPageDotActive);
        // With x at 0 the text starts at −left − width / 2, so the ink is centred even when the
        // glyph bounds do not start at 0: bounds 2..22 start the text at −12, placing the ink from
        // −10 to 10.
        canvas.drawText(str, x + (x - rect.left) - (rect.right - rect.left) / 2f, y, paint);
    }

    private void drawTimer(Canvas canvas, Dot dot) {

        drawingRect.set(((int) -dot.getSize()) + dot.getSize() / 4, (int) (dot.getSize() * -2 + dot.getSize() / 4), ((int) (dot.getSize() - dot.getSize() / 4)), -dot.getSize() / 4);
        // Elapsed fraction of the drag-and-drop delay; halfway through a 1000 ms delay gives 0.5.
        float timerPercentage = (float) (System.currentTimeMillis() - dnDStartTime) / (DND_PAGE_SWITCH_TIMEOUT);
        // The pie starts at the top (270°) and its sweep shrinks with time, so 0.5 elapsed draws
        // 180°.
        canvas.drawArc(drawingRect, 270, 360 * (1 - timerPercentage), true, mPaintPageDotActive);
    }

    /**
     * Plain dot: an outline, then a fill depending on group state, with the left half for
     * partially filled and the whole shape for full. The cover index is drawn as a square, all
     * others as circles.
     */
    private void drawDotWithoutBitmap(Canvas canvas, int i) {
        Dot dot = dots[i];
        List<GroupId> groupIds = mPrjNav.getGroupIdsOrdered();
        boolean isGroupPresent = mPrjNav != null && groupIds != null && groupIds.size() > i && groupIds.get(i) != null;
        bitmapPaint.setAlpha(255);

        // The shared paints are switched to stroke for the outline and back to fill-and-stroke, so
        // other draws keep their usual style.
        if (mDotCover == i) {
            mPaintPageDot.setStyle(Paint.Style.STROKE);
            mPaintPageDotActive.setStyle(Paint.Style.STROKE);
            canvas.drawRect(-dot.getSize(), -dot.getSize(), dot.getSize(), dot.getSize(), dot.isSelected() ? mPaintPageDotActive : mPaintPageDot);
            mPaintPageDot.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaintPageDotActive.setStyle(Paint.Style.FILL_AND_STROKE);

            if (isGroupPresent) {
                UIS_Editor.IProjectNavigation.GroupState dotFillStatus = dot.getGroupState();
                if (dotFillStatus == UIS_Editor.IProjectNavigation.GroupState.PARTIALLY_FILLED) {
                    canvas.drawRect(-dot.getSize(), -dot.getSize(), 0, dot.getSize(), dot.isSelected() ? mPaintPageDotActive : mPaintPageDot);
                } else if (dotFillStatus == UIS_Editor.IProjectNavigation.GroupState.FULL) {
                    canvas.drawRect(-dot.getSize(), -dot.getSize(), dot.getSize(), dot.getSize(), dot.isSelected() ? mPaintPageDotActive : mPaintPageDot);
                }
            }
        } else { // Normal Page as dots
            mPaintPageDot.setStyle(Paint.Style.STROKE);
            mPaintPageDotActive.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(0, 0, dots[i].getSize(), dots[i].isSelected() ? mPaintPageDotActive : mPaintPageDot);
            mPaintPageDot.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaintPageDotActive.setStyle(Paint.Style.FILL_AND_STROKE);

            if (isGroupPresent) {
                UIS_Editor.IProjectNavigation.GroupState dotFillStatus = dot.getGroupState();
                if (dotFillStatus == UIS_Editor.IProjectNavigation.GroupState.PARTIALLY_FILLED) {
                    drawingRect.set(-dot.getSize(), -dot.getSize(), dot.getSize(), dot.getSize());
                    // The arc from 90° sweeping 180° covers the left half of the circle, matching
                    // the left-half rectangle used for the cover square.
                    canvas.drawArc(drawingRect, 90, 180, true, dot.isSelected() ? mPaintPageDotActive : mPaintPageDot);
                } else if (dotFillStatus == UIS_Editor.IProjectNavigation.GroupState.FULL) {
                    canvas.drawCircle(0, 0, dot.getSize(), dot.isSelected() ? mPaintPageDotActive : mPaintPageDot);
                }
            }
        }
    }

    /**
     * Bulge factor between 1 and 4 from the finger distance: 4 − |16 × distance −
     * mDecreaseDotSize|, floored at 1. A distance of 0.1 with no reduction gives 4 − 1.6 = 2.4.
     */
    private float calculateDotScale(float dotYBase, float dotY, float mDotDifferenceToFinger) {
        if (animateMissingFramesInFalling && isInsideXBoundaries(currentTouchX, false)) {
            animateMissingFramesInFalling = false;
            if (pointerIsInStoryboardMovingArea(dotYBase, dotY)) {
                mDecreaseDotSize = 0;
            } else if (!isInsideXBoundaries(currentTouchX, false)) {
                mDecreaseDotSize = 2.5f;
            }
        }
        // Grounded dots always use factor 1, so no bulge remains after settling.
        if (!dotsHaveReachedGround()) {
            return Math.max(1, 4 - Math.abs((16 * mDotDifferenceToFinger) - mDecreaseDotSize));
        }
        return 1;
    }

    /**
     * Grounded means the finger target is at or below the complete height and the active dot's y
     * plus the main offset is within offset of it. With a complete height of 400, offset 30 and
     * main offset 10, y 365 counts (375 ≥ 370) and y 355 does not; a missing or out-of-range
     * active dot counts as grounded.
     */
    private boolean dotsHaveReachedGround(float offset) {
        if (mDotActive < 0 || mDotActive >= dots.length) {
            return true;
        }
        if (dots[mDotActive] == null) {
            return true;
        }
        return !(dots[mDotActive].getyPosition() + getMainDotYOffset() < getCompleteHeight() - offset || currentTouchY < getCompleteHeight());
    }

    /**
     * Lift factor from 0 to 1 for the side-dot curve: 1 − (8 × distance)² × one dp in pixels,
     * minus an outside penalty. With a distance of 0.05 and 1 dp = 2 px this gives 1 − 0.16 × 2 =
     * 0.68.
     */
    private float calculateDotHeight(float dotYBase, float dotY, float mDotDifferenceToFinger) {
        float penalty = 0;
        float penaltyFactor = 1;
        boolean insideMovingArea = pointerIsInStoryboardMovingArea(dotYBase, dotY) || isInsideXBoundaries(currentTouchX, false);
        if (!insideMovingArea) {
            // Outside the moving area the penalty works out to the distance to the boundary in
            // units of 20 dp, so 10 dp outside lowers the lift by 0.5.
            penaltyFactor = 1 / (diffToBoundaries() / UIProperties.dipToPix(20f));
            penalty = 1;
        }

        float factor = Math.abs(mDotDifferenceToFinger) * 8;

        if (!dotsHaveReachedGround()) {
            return Math.max(0, 1 - (factor * factor) * UIProperties.dipToPix(1f) - (penalty / penaltyFactor));
        }
        return 0;
    }

    private void updateAllGroupStatesAsync() {
        // A running fetch is interrupted so only the newest results are applied.
        mGetGroupStatesTask.interrupt();
        mGetGroupStatesTask = getGroupStatesAsync();
        // The continuation runs on the main thread; an interrupted fetch ends quietly, while other
        // errors release mStateLock and pass the error on.
        mUpdateGroupStatesTask = mGetGroupStatesTask.whenDone(Exec.inMain(), newGroupStates -> {
            if(newGroupStates.hasErr()) {
                if(Lang.matchTrace(newGroupStates.getErr(),
                        Lang.unmatched(err -> false),
                        Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, err -> true)))
                {
                    return Result.none();
                } else {
                    mStateLock.unlock();
                    return Result.err(newGroupStates.getErr());
                }
            }
            try {
                final long sTime = PerfCtr.startMeasure();
                try {
                    // Held while the states replace mCurrentGroupStates and drive setDotCount, so
                    // drawing and touch handling never see a half-updated array.
                    synchronized (ViewFlowVectorNavPage.this) {
                        List<GetGroupStateResult> groupStates = newGroupStates.get();
                        mCurrentGroupStates = groupStates;
                        setDotCount(groupStates.size(), groupStates);

                        // needed to avoid IndexOutOfBoundsExceptions while animating
                        if (dots == null || inDeleteAnimation || inMultiDotDeleteAnimation) {
                            // The deferred states are applied when a delete finishes in
                            // beginAnimations.
                            updateGroupStatesAfterEndOfAnimation = true;
                        } else {
                            for (int i = 0; i < groupStates.size(); i++) {
                                dots[i].setGroupState(groupStates.get(i).groupState);
                            }
                        }

                        // Keeps the active index valid after the group list shrinks.
                        if (mDotActive >= groupStates.size()) {
                            setmDotActive(groupStates.size() - 1);
                        }

                        return Result.none();
                    }
                } finally {
                    PerfCtr.stopMeasure("updateAllGroupStatesAsync", sTime);
                }
            } finally {
                 // The lock is released and a redraw requested whether the update succeeded or
                 // threw.
                 mStateLock.unlock();
                 invalidate();
            }
        });
    }

    private void updateDotGroupState(int dotIndex) {

        throw new NotYetImplementedException("Refactor");
    }
}
