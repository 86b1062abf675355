/*
 * Handles touches on the print creative editor canvas for overlay buttons that enter a
 * width-sizing mode, drag the project width, and add, remove or copy a page.
 * containsToolViewCustom hit-tests the touch. When the base class switches to VIEW_CUSTOM, that
 * result becomes the active tool, and the move and up handlers then act on it. Size mode saves the
 * view matrix and horizontal centre, zooms so the widest allowed width fits, and resets the view
 * on exit. Dragged widths are clamped by bounds taken from the editor's fractions for the current
 * group and reported through ListenerOnSize.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch;

import android.content.Context;
import android.graphics.Rect;

import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.math.Fraction;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.List;

public class PTE_CewePrintCreative extends PTE_Cewe {
	//-- state ---------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//
	private ToolModePrintCreative mToolMode;
	/**
	 * Button hit at touch down, or NONE; move handling compares it against fresh hit tests.
	 */
	private ToolModePrintCreative mToolModeTouchDown;
	private float mTouchDownX;
	private float mTouchDownY;
	private boolean mSizeModeEnabled = false;
	/**
	 * Project right edge read at the start of a width drag; each move adds the finger's x distance
	 * to it.
	 */
	private float mTouchDownSizeWidth;
	/**
	 * View matrix that width drags start from; enableSizeMode fills it and onViewMatrixChangedByGD
	 * keeps it current.
	 */
	private IMatrix mStartViewMatrix = mGraphics.createMatrix();
	/**
	 * Horizontal centre of the full rect when size mode was entered, used to keep the view centred
	 * while the width changes.
	 */
	private float mStartCenterX;
	//-- events --------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//
	private ListenerOnSize mListenerOnSize;
	private PTE_Cewe.ListenerOnClick mListenerOnClickPageAdd;
	private PTE_Cewe.ListenerOnClick mListenerOnClickPageRem;
	private PTE_Cewe.ListenerOnClick mListenerOnClickPageCopy;


	/**
	 * Width-to-height ratio bounds; multiplied by the project height they give the allowed width
	 * range.
	 */
	private float mWidthFracMax;
	private float mWidthFracMin;

	public enum ToolModePrintCreative {
		NONE,
		SIZE_MODE_TOGGLE,
		SIZE_WIDTH,
		PAGE_ADD,
		PAGE_REM,
		PAGE_COPY,
		CANCEL
	}

	private final ViewButtons mViewButtons;
	private PrintCreativeEditor mModelEditor;

	public PTE_CewePrintCreative(Context ctx, int monitorType, float monitorDpi, ViewButtons viewButtons, AreaHelper areaHelper, PrintCreativeEditor projectEditor, SnapController snapController, ImagePreviewsCallbacks imagePreviewsCallbacks) {
		super(ctx, AndroidGraphics.getInstance(), monitorType, monitorDpi, areaHelper, snapController, imagePreviewsCallbacks);
		mViewButtons = viewButtons;
		mModelEditor = projectEditor;
	}

	@Override
	protected void onSetProjectGroupId(GroupId oldGroupId, GroupId newGroupId) {
		super.onSetProjectGroupId(oldGroupId, newGroupId);
		// The first fraction is taken as the minimum and the last as the maximum, so the list must
		// be ascending and non-empty; an empty list makes get(0) throw.
		List<Fraction> fracs = mModelEditor.getFractions(newGroupId);
		mWidthFracMin = fracs.get(0).floatValue();
		mWidthFracMax = fracs.get(fracs.size() -1).floatValue();
	}

	/******************************************************************************************************************
	 * TOOL
	 ******************************************************************************************************************/

	@Override
	protected boolean containsToolViewCustom(float touchX, float touchY) {
		if (getObjSelected() != null) {
			return super.containsToolViewCustom(touchX, touchY);
		}
		// With no object selected, scales the touch by mViewMatrixS to match the button hit rects
		// and records which button, if any, was hit.
		mToolModeTouchDown = getHitTool((int) (touchX * mViewMatrixS), (int) (touchY * mViewMatrixS));
		return mToolModeTouchDown != ToolModePrintCreative.NONE ||
				super.containsToolViewCustom(touchX, touchY);
	}

	private ToolModePrintCreative getHitTool(int touchX, int touchY) {
		// Buttons are tested in a fixed priority. In size mode only the width handle can be hit,
		// and any other touch yields CANCEL. Outside size mode a miss yields NONE.
		if (!mSizeModeEnabled && mViewButtons.getViewHitRectBtnSizeModeWidth().contains(touchX, touchY)) {
			return ToolModePrintCreative.SIZE_MODE_TOGGLE;
		}
		if (mSizeModeEnabled && mViewButtons.getViewHitRectBtnSizeWidth().contains(touchX, touchY)) {
			return ToolModePrintCreative.SIZE_WIDTH;
		}
		if (!mSizeModeEnabled && mViewButtons.isBtnPageAddVisible() && mViewButtons.getViewHitRectBtnPageAdd().contains(touchX, touchY)) {
			return ToolModePrintCreative.PAGE_ADD;
		}
		if (!mSizeModeEnabled && mViewButtons.isBtnPageRemEnabled() && mViewButtons.getViewHitRectBtnPageRem().contains(touchX, touchY)) {
			return ToolModePrintCreative.PAGE_REM;
		}
		if (!mSizeModeEnabled && mViewButtons.isBtnPageCopyEnabled() && mViewButtons.getViewHitRectBtnPageCopy().contains(touchX, touchY)) {
			return ToolModePrintCreative.PAGE_COPY;
		}
		if (mSizeModeEnabled) {
			return ToolModePrintCreative.CANCEL;
		}
		return ToolModePrintCreative.NONE;
	}

	@Override
	protected void onToolModeChanged(ToolMode toolMode) {
		if (toolMode == ToolMode.VIEW_CUSTOM) {
			// if down on tool button, don't listen for other stuff
			if (mToolModeTouchDown == ToolModePrintCreative.NONE) {
				super.onToolModeChanged(toolMode);
			}
			mToolMode = mToolModeTouchDown;
			if (mToolMode == ToolModePrintCreative.SIZE_WIDTH) {
				dispatchOnSizeStartWidth();
			}
		}
		else {
			super.onToolModeChanged(toolMode);
			mToolMode = ToolModePrintCreative.NONE;
		}
		mViewButtons.setToolMode(mToolMode);
	}

	@Override
	protected void onTouchDownViewToolCustom(float touchX, float touchY) {
		mTouchDownX = touchX;
		mTouchDownY = touchY;
		if (mToolModeTouchDown == ToolModePrintCreative.SIZE_WIDTH) {
			// Snap offset is the finger's distance from the right edge; with the edge at 200 and
			// the touch at 210 it is 10, so snapping follows the edge and not the finger.
			mTouchDownSizeWidth = mModelEditor.getRight(getProjectGroupId());
			setSnapOffset(touchX - mTouchDownSizeWidth, 0);
		}
	}

	@Override
	protected boolean onTouchMoveViewToolCustom(float touchX, float touchY) {
		if (mToolModeTouchDown == ToolModePrintCreative.SIZE_WIDTH) {
			return dispatchOnSizeWidth(touchX);
		}
		// A touch outside the width handle in size mode stops counting as a cancel tap once it
		// moves far enough to be an edit; the touch-down mode is then cleared and false is
		// returned.
		if (mToolModeTouchDown == ToolModePrintCreative.CANCEL && checkIfEditMode(mTouchDownX, mTouchDownY, touchX, touchY)) {
			mToolModeTouchDown = ToolModePrintCreative.NONE;
			return false;
		}
		// Stays true while the finger remains on the button it went down on, and always true when
		// no button was hit.
		return mToolModeTouchDown == ToolModePrintCreative.NONE || mToolModeTouchDown == getHitTool((int) (touchX * mViewMatrixS), (int) (touchY * mViewMatrixS));
	}

	@Override
	protected void onTouchUpViewToolCustom(float touchX, float touchY) {
		// NONE has no case here and falls through to the base handling only.
		switch (mToolMode) {
			case SIZE_MODE_TOGGLE:
				toggleSizeMode();
				break;
			case SIZE_WIDTH:
				// The final finger position is applied before the end event, so the last width
				// matches the release point.
				dispatchOnSizeWidth(touchX);
				dispatchOnSizeEndWidth();
				break;
			case PAGE_ADD:
				// Add is re-checked for enabled and visible at release; remove and copy rely on
				// the hit test alone.
				if (mListenerOnClickPageAdd != null && mViewButtons.isBtnPageAddEnabled() && mViewButtons.isBtnPageAddVisible()) {
					mListenerOnClickPageAdd.onClick(getProjectGroupId());
				}
				break;
			case PAGE_REM:
				if (mListenerOnClickPageRem != null) {
					mListenerOnClickPageRem.onClick(getProjectGroupId());
				}
				break;
			case PAGE_COPY:
				if (mListenerOnClickPageCopy != null) {
					mListenerOnClickPageCopy.onClick(getProjectGroupId());
				}
				break;

			case CANCEL:
				disableSizeMode();
				break;
		}
		super.onTouchUpViewToolCustom(touchX, touchY);
	}

	private void toggleSizeMode() {
		if (mSizeModeEnabled) {
			disableSizeMode();
		}
		else {
			enableSizeMode();
		}
	}

	private void enableSizeMode() {
		if (mSizeModeEnabled) {
			return;
		}
		// save view state
		RectF full = getFullRectCut();
		mStartCenterX = full.centerX();

		IMatrix viewMatrix = mViewMatrix;
		// The current view is copied by values into mStartViewMatrix, so later changes to
		// mViewMatrix do not alter the saved state.
		viewMatrix.getValues(mTmpMatrixValuesA);
		mStartViewMatrix.setValues(mTmpMatrixValuesA);

		// adapt wysiwyg size
		float height = mModelEditor.getBottom(getProjectGroupId());
		if (!isProjectWidthHeightSwapped()) {
			// Fits a page of maximum width (mWidthFracMax × height) by height into the viewport.
			setMinMaxZoomAndCenterView(mWidthFracMax * height, height, mViewPortWidth, mViewPortHeight, true, null, false);
		}
		else {
			RectF rect = new RectF(full);
			// Portrait projects are laid out by hand: a rect starting at the full rect's left edge
			// with maximum width is fitted by scale, then shifted so the saved centre stays in
			// view.
			rect.right = full.left + mWidthFracMax * height;
			float mmWidth = mWidthFracMax * height;
			float mmHeight = height;
			float viewportPaintWidth = getViewportWidth();
			float viewportPaintHeight = getViewportHeight();
			float scale = computeFillScale(mmWidth, mmHeight, (int) viewportPaintWidth, (int) viewportPaintHeight, true);
			float centerOffset = mStartCenterX - rect.centerX();
			float msl = getPrjLeftToResetViewMatrix(mmWidth);
			float mst = getPrjTopToResetViewMatrix(mmHeight);
			float trans_x = getPaddingLeft() + (viewportPaintWidth - getPaddingLeft() - getPaddingRight()) / 2 - scale * (msl - centerOffset);
			// The center offset is added on x and subtracted on y, the same way
			// dispatchOnSizeWidth applies it.
			float trans_y = getPaddingTop() + (viewportPaintHeight - getPaddingTop() - getPaddingBottom()) / 2 - scale * (mst + centerOffset);
			mGDviewMatrix.setScaleTranslate(scale, scale, trans_x, trans_y, true);
		}

		mSizeModeEnabled = true;
		// Lets the width handle work as a custom tool while size mode is active; disableSizeMode
		// clears the list again.
		addAllowedToolMode(ToolMode.VIEW_CUSTOM);

		if (mListenerOnSize != null) {
			mListenerOnSize.onSizeModeEnabled();
		}
	}

	public void disableSizeMode() {
		if (!mSizeModeEnabled) {
			return;
		}
		//restore view
		resetViewMatrix(true);
		mSizeModeEnabled = false;
		clearAllowedToolModeList();
		if (mListenerOnSize != null) {
			mListenerOnSize.onSizeModeDisabled();
		}
	}

	/******************************************************************************************************************
	 * ON SIZE
	 ******************************************************************************************************************/

	private void dispatchOnSizeStartWidth() {
		if (mListenerOnSize != null) {
			mListenerOnSize.onSizeWidthStart();
		}
	}

	@Override
	protected void onViewMatrixChangedByGD(IMatrix viewMatrix) {
		super.onViewMatrixChangedByGD(viewMatrix);
		// Keeps the drag base matrix in step with gesture and animation changes, so a later width
		// drag does not jump back to an older view.
		mStartViewMatrix.set(viewMatrix);
	}

	private boolean dispatchOnSizeWidth(float touchX) {
		// This checks mToolMode, which is set on the tool mode change, not the touch-down value
		// the move handler tested.
		if (mToolMode == ToolModePrintCreative.NONE) {
			return false;
		}
		// wait for all animations (cursor/button up) to end to prevent cursor/button jumps
		if (!mGDviewMatrix.hasAnimationEnded()) {
			return true;
		}
		// Example: ratio bounds 0.5 and 2, height 100, start width 120 and a 100 drag give 220,
		// which is clamped to 199.9; the 0.1 margin keeps widths strictly inside the bounds.
		float width = mTouchDownSizeWidth + touchX - mTouchDownX;
		float height = mModelEditor.getBottom(getProjectGroupId());
		width = Math.min(Math.max(mWidthFracMin * height + 0.1f, width), mWidthFracMax * height - 0.1f);

		if (mListenerOnSize != null) {
			mListenerOnSize.onSizeWidthSet(width);
		}
		if (isProjectWidthHeightSwapped()) {
			// if project is portrait (swapped width/height), keep center when changing the width
			RectF full = getFullRectCut();
			// start with current view state
			mStartViewMatrix.getValues(mTmpMatrixValuesA);
			// Each move starts again from the stored matrix rather than adding to the previous
			// move, so offsets never pile up.
			mViewMatrix.setValues(mTmpMatrixValuesA);
			// and calculate transformation
			float x_offset = (mStartCenterX - full.centerX()) * mViewMatrixS;
			// The offset is the centre shift times the view scale, applied as +x and −x, matching
			// the translation built in enableSizeMode.
			mViewMatrix.postTranslate(x_offset, -x_offset);
			dispatchViewMatrix(mViewMatrix);
		}
		return true;
	}


	private void dispatchOnSizeEndWidth() {
		if (mListenerOnSize != null) {
			mListenerOnSize.onSizeWidthEnd();
		}
	}

	public void setListenerOnSize(ListenerOnSize listenerOnSize) {
		mListenerOnSize = listenerOnSize;
	}

	public boolean isSizeModeEnabled() {
		return mSizeModeEnabled;
	}

	public void setListenerOnClickPageAdd(PTE_Cewe.ListenerOnClick listener) {
		mListenerOnClickPageAdd = listener;
	}

	public void setListenerOnClickPageCopy(PTE_Cewe.ListenerOnClick listener) {
		mListenerOnClickPageCopy = listener;
	}

	public void setListenerOnClickPageRem(PTE_Cewe.ListenerOnClick listener) {
		mListenerOnClickPageRem = listener;
	}

	/**
	 * Supplies button hit rectangles and states in the same coordinates as the scaled touch point,
	 * and receives the active tool mode for display.
	 */
	public interface ViewButtons {
		Rect getViewHitRectBtnSizeModeWidth();

		Rect getViewHitRectBtnSizeWidth();

		Rect getViewHitRectBtnPageAdd();

		Rect getViewHitRectBtnPageRem();

		Rect getViewHitRectBtnPageCopy();

		boolean isBtnPageAddVisible();

		boolean isBtnPageCopyEnabled();

		boolean isBtnPageRemEnabled();

		boolean isBtnPageAddEnabled();

		void setToolMode(ToolModePrintCreative toolMode);

		float getMarginLeft();
	}

	/******************************************************************************************************************
	 * Listener
	 ******************************************************************************************************************/

	public interface ListenerOnSize {
		void onSizeModeEnabled();

		void onSizeModeDisabled();

		void onSizeWidthStart();

		void onSizeWidthSet(float width);

		void onSizeWidthEnd();
	}
}
