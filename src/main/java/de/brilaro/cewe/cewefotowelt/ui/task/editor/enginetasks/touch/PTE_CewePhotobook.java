/*
 * Extends the shared touch engine for photobooks with add-pages and remove-pages buttons, and with
 * page-wise navigation in portrait viewports. A touch-down hit test records which button was
 * pressed. onToolModeChanged copies that record into the active mode and reports it to the
 * buttons, and touch-up fires the matching listener, so these hooks are expected in that order
 * within one gesture. In portrait, the view is centred on one page of the spread, chosen by
 * comparing the current translation with the translation that would centre each page. Movement is
 * also constrained near the midline: QR-code areas are pushed off the spine, and areas that
 * straddle it count as colliding.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch;

import android.content.Context;
import android.graphics.Rect;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

public class PTE_CewePhotobook extends PTE_Cewe {

    /**
     * Recomputed on every hit test; later read by the move check and by onToolModeChanged.
     */
    private PTE_CewePhotobook.ToolModePhotobook mToolModeTouchDown;
    /**
     * The mode in force for the current gesture; it stays set after touch-up until the next
     * onToolModeChanged.
     */
    private PTE_CewePhotobook.ToolModePhotobook mToolMode = PTE_CewePhotobook.ToolModePhotobook.NONE;
    /**
     * Used without a null check in the hit test, so it must be non-null.
     */
    private final PageButtons mPagesButtons;
    private ListenerOnClick mListenerOnClickRemPages;
    private ListenerOnClick mListenerOnClickAddPages;

    public PTE_CewePhotobook(Context context, IGraphics graphics, ImageController imageController,
                             int previewDrawMode, float previewScale,
                             AreaHelper areaHelper, PageButtons pageButtons, SnapController snapController,
                             ImagePreviewsCallbacks imagePreviewsCallbacks) {
        super(context, graphics, previewDrawMode, previewScale, areaHelper, snapController, imagePreviewsCallbacks);
        mPagesButtons = pageButtons;
    }

    @Override
    protected boolean containsToolViewCustom(float x, float y) {
        // The mode is reset before the visibility check, so a button recorded in an earlier
        // gesture cannot survive while the buttons are hidden.
        mToolModeTouchDown = ToolModePhotobook.NONE;
        if (!mPagesButtons.isPageButtonsVisible()) {
            return super.containsToolViewCustom(x, y);
        }

        final float s = mViewMatrixS;

        // Touch coordinates are multiplied by the view scale before being compared with the
        // buttons' hit rectangles.
        mToolModeTouchDown = getHitTool((int) (x * s), (int) (y * s));

        return mToolModeTouchDown != ToolModePhotobook.NONE || super.containsToolViewCustom(x, y);
    }

    private ToolModePhotobook getHitTool(int x, int y) {
        // Add is tested first, so where both rectangles overlap the add button wins; a disabled
        // button is never hit.
        if (mPagesButtons.isButtonAddEnabled() && mPagesButtons.getViewHitRectBtnAddPages().contains(x, y)) {
            return ToolModePhotobook.ADD_PAGES;
        } else if (mPagesButtons.isButtonRemoveEnabled() && mPagesButtons.getViewHitRectBtnRemPages().contains(x, y)) {
            return ToolModePhotobook.REM_PAGES;
        }
        return ToolModePhotobook.NONE;
    }

    @Override
    protected boolean onTouchMoveViewToolCustom(float x, float y) {
        // A move is accepted when no button was pressed, or while the finger stays on the same
        // button; pressing add and sliding onto remove gives false.
        return mToolModeTouchDown == ToolModePhotobook.NONE
                || mToolModeTouchDown == getHitTool((int) (x * mViewMatrixS), (int) (y * mViewMatrixS));
    }

    @Override
    protected void onToolModeChanged(ToolMode toolMode) {
        // If a button was hit, the base custom-view mode is skipped, so the press only drives the
        // buttons; otherwise mToolMode becomes NONE.
        if (toolMode == ToolMode.VIEW_CUSTOM) {
            if (mToolModeTouchDown == ToolModePhotobook.NONE) {
                super.onToolModeChanged(toolMode);
            }
            mToolMode = mToolModeTouchDown;
        } else {
            // Any other tool mode clears the button mode.
            super.onToolModeChanged(toolMode);

            mToolMode = PTE_CewePhotobook.ToolModePhotobook.NONE;
        }

        // The buttons receive every change, including the reset to NONE.
        mPagesButtons.setToolMode(mToolMode);
    }

    @Override
    protected void onTouchUpViewToolCustom(float x, float y) {
        // The action is dispatched from mToolMode, which onToolModeChanged set; a missing listener
        // makes the press a no-op, and super runs in every case.
        switch (mToolMode) {
            case ADD_PAGES:
                if (mListenerOnClickAddPages != null) {
                    mListenerOnClickAddPages.onClick();
                }
                break;
            case REM_PAGES:
                if (mListenerOnClickRemPages != null) {
                    mListenerOnClickRemPages.onClick();
                }
                break;
            case NONE:
                break;
        }

        super.onTouchUpViewToolCustom(x, y);
    }

    @Override
    protected boolean setMinMaxZoomAndCenterView(float minMaxZoom,
                                                 float prjHeightToResetViewMatrix,
                                                 int viewPortWidth, int viewPortHeight,
                                                 boolean animated, Runnable animationCallback,
                                                 boolean onlyTransformIfNecessary) {
        // Wide or square viewports keep the base behaviour; only portrait viewports show a single
        // page.
        if (viewPortWidth >= viewPortHeight) {
            return super.setMinMaxZoomAndCenterView(minMaxZoom, prjHeightToResetViewMatrix,
                    viewPortWidth, viewPortHeight,
                    animated, animationCallback,
                    onlyTransformIfNecessary);
        } else {
            // Without onlyTransformIfNecessary, the page nearer the current position is kept. With
            // it, the choice depends only on the group: Cover and DoublePage0 go to the right
            // page, all other groups to the left page.
            if (isOnLeftPage(prjHeightToResetViewMatrix, viewPortWidth, viewPortHeight)) {
                if (onlyTransformIfNecessary && currentGroupHasMainSubgroupOnTheRight()) {
                    return centerOnPlane(prjHeightToResetViewMatrix, viewPortWidth, viewPortHeight,
                            animated, animationCallback, PlaneType.RightPageCut, false);
                }
                return centerOnPlane(prjHeightToResetViewMatrix, viewPortWidth, viewPortHeight,
                        animated, animationCallback, PlaneType.LeftPageCut, false);
            } else {
                if (onlyTransformIfNecessary && !currentGroupHasMainSubgroupOnTheRight()) {
                    return centerOnPlane(prjHeightToResetViewMatrix, viewPortWidth, viewPortHeight,
                            animated, animationCallback, PlaneType.LeftPageCut, false);
                }
                return centerOnPlane(prjHeightToResetViewMatrix, viewPortWidth, viewPortHeight,
                        animated, animationCallback, PlaneType.RightPageCut, false);
            }
        }
    }

    /**
     * Left wins only when it is strictly nearer; a tie, including the no-group case where both
     * distances are 0, counts as the right page.
     */
    private boolean isOnLeftPage(float prjHeightToResetViewMatrix, int viewPortWidth, int viewPortHeight) {
        return getDiffToPlane(prjHeightToResetViewMatrix, viewPortWidth, viewPortHeight, PlaneType.LeftPageCut)
                < getDiffToPlane(prjHeightToResetViewMatrix, viewPortWidth, viewPortHeight, PlaneType.RightPageCut);
    }

    /**
     * This is the distance between the current translation mViewMatrixX and the one centerOnPlane
     * would set for this plane, because both use the same inset and fill-scale terms; right after
     * centring a plane, its distance is 0.
     */
    private float getDiffToPlane(float prjHeightToResetViewMatrix, int viewPortWidth, int viewPortHeight, PlaneType planeType) {
        Group group = getGroup();
        if (group == null) {
            // No group gives 0 for both planes, which isOnLeftPage treats as the right page.
            return 0;
        }

        final float projToResetViewMatrix = group.getPlane(planeType).getWidth();
        final float leftOffsetToResetViewMatrix = group.getPlane(planeType).getInset().getLeft();
        final float scale = computeFillScale(projToResetViewMatrix, prjHeightToResetViewMatrix, viewPortWidth, viewPortHeight, true);

        // This is the horizontal midpoint of the padded viewport: width 1080 with paddings of 40
        // and 40 gives 40 + 1000 / 2 = 540.
        final float logicalDialogWidth = getPaddingLeft() + (viewPortWidth - getPaddingLeft() - getPaddingRight()) / 2f;
        final float xFromProjLeftToView = getPrjLeftToResetViewMatrix(projToResetViewMatrix) * scale + leftOffsetToResetViewMatrix * scale + mViewMatrixX;

        return Math.abs(logicalDialogWidth - xFromProjLeftToView);
    }

    private boolean centerOnPlane(float prjHeightToResetViewMatrix, int viewPortWidth, int viewPortHeight,
                                  boolean animated, Runnable animationCallback, PlaneType planeType,
                                  boolean shiftedByCutWidth) {
        Group group = getGroup();
        if (group == null) {
            return false;
        }

        final float projToResetViewMatrix = group.getPlane(planeType).getWidth();
        final float leftOffsetToResetViewMatrix = group.getPlane(planeType).getInset().getLeft();
        final float scale = computeFillScale(projToResetViewMatrix, prjHeightToResetViewMatrix, viewPortWidth,
                viewPortHeight, true);

        // The translation puts the plane's left reference (the project-left offset plus the inset,
        // both at fill scale) at the padded horizontal centre, and the project top offset at the
        // vertical centre.
        final float x = getPaddingLeft()
                + (viewPortWidth - getPaddingLeft() - getPaddingRight()) / 2f
                - (getPrjLeftToResetViewMatrix(projToResetViewMatrix) * scale + leftOffsetToResetViewMatrix * scale);
        final float y = getPaddingTop()
                + (viewPortHeight - getPaddingTop() - getPaddingBottom()) / 2f
                - getPrjTopToResetViewMatrix(prjHeightToResetViewMatrix) * scale;

        float shiftedX = x;
        // The shift moves the view by one page width at fill scale: +width for the left page shows
        // space left of the book, and −width for the right page shows space right of it. For
        // example, width 500 at scale 2 moves 1000 px.
        if (shiftedByCutWidth && planeType == PlaneType.LeftPageCut) {
            shiftedX += projToResetViewMatrix * scale;
        } else if (shiftedByCutWidth && planeType == PlaneType.RightPageCut) {
            shiftedX -= projToResetViewMatrix * scale;
        }

        // The result is whatever the view matrix reports for the new scale and translation.
        return mGDviewMatrix.setScaleTranslate(scale, scale, shiftedX, y, animated, animationCallback);
    }

    public void setListenerOnClickAddPages(ListenerOnClick listenerOnClickAddPages) {
        mListenerOnClickAddPages = listenerOnClickAddPages;
    }

    public void setListenerOnClickRemPages(ListenerOnClick listenerOnClickRemPages) {
        mListenerOnClickRemPages = listenerOnClickRemPages;
    }

    @Override
    protected boolean borderSnap_move(float[] coords, RectF prjBounds, Area pickedArea) {
        // Do not let a QR code cross the center (the middle of the spine).
        if (pickedArea.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
            // The test fires only when the bounds straddle the cut rectangle's half width, which
            // is taken as the spine.
            if (prjBounds.left < getFullRectCut().width() / 2f && prjBounds.right > getFullRectCut().width() / 2f) {
                // This adds (midline − left) to the x entry; with the midline at 500 and left at
                // 480, the area moves 20 to the right, so its left edge sits on the spine before
                // the base snap runs.
                coords[0] -= prjBounds.left - getFullRectCut().width() / 2f;
            }
        }

        return super.borderSnap_move(coords, prjBounds, pickedArea);
    }

    @Override
    protected boolean isAreaCollidingWithPlane(float[] coords, boolean collideIfMiddleEffectsBand) {
        RectF fullBleed = getFullRectCut();
        int i, j;
        i = j = 0;
        // coords holds four corners as interleaved x,y pairs and must have at least 8 entries;
        // only the x values at 0, 2, 4 and 6 are read, and a corner exactly on the midline counts
        // for neither side.
        for (int index = 0; index < 8; index += 2) {

            if (coords[index] < fullBleed.right / 2.0f) {
                i = 1;
            } else if (coords[index] > fullBleed.right / 2.0f) {
                j = 1;
            }
        }
        // An area with corners on both sides of the midline is passed on as if it touched the
        // middle band.
        return super.isAreaCollidingWithPlane(coords, collideIfMiddleEffectsBand || (i != 0 && j != 0));
    }

    /**
     * Only Cover and DoublePage0 count. Returns false when there is no group.
     */
    private boolean currentGroupHasMainSubgroupOnTheRight() {
        Group group = getGroup();
        if (group == null) {
            return false;
        }

        // GroupId is an interned class, not an enum: its constants are compared by identity.
        GroupId id = group.getId();
        return id == GroupId.Cover || id == GroupId.DoublePage0;
    }

    /**
     * This works in portrait only and only from the left page; otherwise it returns false without
     * moving.
     */
    public boolean switchToRightPage(boolean animated) {
        if (mViewPortWidth >= mViewPortHeight) {
            return false;
        }

        if (isOnLeftPage(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight)) {
            return centerOnPlane(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, animated, null, PlaneType.RightPageCut, false);
        }

        return false;
    }

    /**
     * From the left page, this centres the left page shifted one page width, so the area left of
     * the book comes into view.
     */
    public boolean focusOnAreaLeftOfBook(boolean animated) {
        if (mViewPortWidth >= mViewPortHeight) {
            return false;
        }

        if (isOnLeftPage(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight)) {
            return centerOnPlane(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, animated, null, PlaneType.LeftPageCut, true);
        }

        return false;
    }

    /**
     * From the right page, this centres the right page shifted one page width the other way,
     * showing the area right of the book.
     */
    public boolean focusOnAreaRightOfBook(boolean animated) {
        if (mViewPortWidth >= mViewPortHeight) {
            return false;
        }

        if (!isOnLeftPage(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight)) {
            return centerOnPlane(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, animated, null, PlaneType.RightPageCut, true);
        }

        return false;
    }

    /**
     * This works in portrait only and only from the right page; otherwise it returns false.
     */
    public boolean switchToLeftPage(boolean animated) {
        if (mViewPortWidth >= mViewPortHeight) {
            return false;
        }

        if (!isOnLeftPage(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight)) {
            return centerOnPlane(getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, animated, null, PlaneType.LeftPageCut, false);
        }

        return false;
    }

    /**
     * The hit rectangles are in view pixels, matching the scaled touch coordinates used in
     * getHitTool.
     */
    public interface PageButtons {
        Rect getViewHitRectBtnRemPages();

        Rect getViewHitRectBtnAddPages();

        boolean isPageButtonsVisible();

        boolean isButtonAddEnabled();

        boolean isButtonRemoveEnabled();

        void setToolMode(ToolModePhotobook mode);
    }

    /**
     * NONE means no button was hit or the gesture belongs to the base engine.
     */
    public enum ToolModePhotobook {
        NONE,
        ADD_PAGES,
        REM_PAGES
    }

    /**
     * This is fired on touch-up for the button that is active in mToolMode.
     */
    public interface ListenerOnClick {
        void onClick();
    }
}
