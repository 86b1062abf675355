/*
 * Draws the print's page buttons and hands their rects to the touch engine through ViewButtons. On
 * each tool draw, layoutButtons recomputes the five rects from the page's cut rect and the view
 * scale. drawButton then paints each button as a circle whose colour depends on its enabled state
 * and on the current tool mode. The touch engine hit-tests against the same Rect objects and
 * reports the active mode back through setToolMode. The help getters return window-coordinate
 * copies. All rects stay empty until the first draw that has a project group.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePrintCreative.ToolModePrintCreative;

/**
 * Edit engine of creative prints: besides the page it draws the page buttons (size mode, add,
 * copy and remove a print) in a column beside the page, and in size mode the handle that drags
 * the page's right edge. The drawn bounds are the buttons' touch hit rects.
 */
public class PEE_CewePrintCreative extends PEE_Cewe implements PTE_CewePrintCreative.ViewButtons {

    /**
     * The rects are updated in place and never replaced, because the touch engine holds these same
     * objects for its hit tests. They are scaled project coordinates without the view translation.
     */
    private final Rect mBtnSizeMode = new Rect();
    private final Rect mBtnSizeWidth = new Rect();
    private final Rect mBtnPageAdd = new Rect();
    private final Rect mBtnPageRem = new Rect();
    private final Rect mBtnPageCopy = new Rect();
    /**
     * One paint serves every button; drawButton sets its colour just before each circle is drawn.
     */
    private final Paint mPaintButton = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintLabel = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Never null (see setToolMode); the button whose mode equals it is drawn in the highlight
     * colour.
     */
    private ToolModePrintCreative mToolMode = ToolModePrintCreative.NONE;
    private boolean mSizeModeEnabled;
    /**
     * Starts false, so the remove button is drawn disabled until the owner enables it.
     */
    private boolean mBtnPageRemEnabled;

    public PEE_CewePrintCreative(UIController controller, ImageController imageController, int maxFragmentSize,
                                 float density, AreaHelper areaHelper, SnapController snapController,
                                 ImagePreviewsCallbacks imagePreviewsCallbacks) {
        super(controller, controller.getGraphicsForEngines(), imageController, maxFragmentSize, density, areaHelper,
                snapController, imagePreviewsCallbacks);
        mPaintLabel.setColor(Color.WHITE);
        mPaintLabel.setTextAlign(Paint.Align.CENTER);
        // The label is half the button edge, for example 24 px on a 48 px button. Centre alignment
        // lets drawText use the button's centre as x.
        mPaintLabel.setTextSize(getSizeOfButtons() * 0.5f);
    }

    /**
     * The edge length of a page button in pixels.
     */
    public static int getSizeOfButtons() {
        return UIProperties.dipToPix(48f, 40f, 32f);
    }

    public void setSizeModeEnabled(boolean enabled) {
        mSizeModeEnabled = enabled;
        // Redraws at once, because size mode swaps the four page buttons for the width handle.
        dispatchOnRedraw();
    }

    /**
     * A print can only be removed while there is another one.
     */
    public void setBtnPageRemEnabled(boolean enabled) {
        // No redraw is requested here, so the new state appears on the next draw.
        mBtnPageRemEnabled = enabled;
    }

    @Override
    protected boolean drawViewToolCustom(Canvas canvas, boolean hasSelection) {
        // Layout runs before every draw, so the hit rects follow zoom and page changes as soon as
        // the page is drawn.
        layoutButtons();
        // In size mode only the width handle is painted; the column rects keep their last
        // positions.
        if (mSizeModeEnabled) {
            drawButton(canvas, mBtnSizeWidth, "\u2194", ToolModePrintCreative.SIZE_WIDTH, true);
        } else {
            drawButton(canvas, mBtnSizeMode, "\u2194", ToolModePrintCreative.SIZE_MODE_TOGGLE, true);
            drawButton(canvas, mBtnPageAdd, "+", ToolModePrintCreative.PAGE_ADD, isBtnPageAddEnabled());
            drawButton(canvas, mBtnPageCopy, "\u2750", ToolModePrintCreative.PAGE_COPY, isBtnPageCopyEnabled());
            drawButton(canvas, mBtnPageRem, "\u2212", ToolModePrintCreative.PAGE_REM, isBtnPageRemEnabled());
        }
        // The base class draws its own tools after the buttons, and its result is returned.
        return super.drawViewToolCustom(canvas, hasSelection);
    }

    /**
     * Places the button column right of the page (below it when width and height are swapped)
     * and the width handle centred on the page's right edge. Like the touch engine's hit test,
     * the rects are in project coordinates times the view scale.
     */
    private void layoutButtons() {
        // Without a group the rects keep their last values, or stay empty if no layout has run
        // yet.
        if (getProjectGroupId() == null) {
            return;
        }
        RectF cut = getFullRectCut();
        // The scale maps project units to view pixels; the translation is left out here and added
        // in toWindow.
        float s = mViewMatrixS;
        float left = cut.left * s;
        float top = cut.top * s;
        float right = cut.right * s;
        float bottom = cut.bottom * s;
        int size = getSizeOfButtons();
        int margin = (int) getMarginLeft();
        Rect[] column = {mBtnSizeMode, mBtnPageAdd, mBtnPageCopy, mBtnPageRem};
        boolean below = isProjectWidthHeightSwapped();
        for (int i = 0; i < column.length; i++) {
            // Example with size 48, margin 8, page right edge 500 and top 100: the buttons sit at
            // x 508 and y 100, 156, 212 and 268, in the order size mode, add, copy, remove.
            int x = below ? (int) left + i * (size + margin) : (int) right + margin;
            int y = below ? (int) bottom + margin : (int) top + i * (size + margin);
            column[i].set(x, y, x + size, y + size);
        }
        int cx = below ? (int) ((left + right) / 2) : (int) right;
        int cy = below ? (int) bottom : (int) ((top + bottom) / 2);
        // size / 2 is integer division, so an odd size such as 47 gives a 46 px square.
        mBtnSizeWidth.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
    }

    private void drawButton(Canvas canvas, Rect bounds, String label, ToolModePrintCreative mode, boolean enabled) {
        // The disabled colour wins over the active-mode colour, which in turn wins over the normal
        // colour.
        int color = !enabled ? 0xff9e9e9e : mToolMode == mode ? 0xff0d47a1 : 0xff1565c0;
        mPaintButton.setColor(color);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, mPaintButton);
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline below
        // the centre and centres the glyphs vertically.
        float baseline = bounds.exactCenterY() - (mPaintLabel.descent() + mPaintLabel.ascent()) / 2;
        canvas.drawText(label, bounds.exactCenterX(), baseline, mPaintLabel);
    }

    // ----- bounds for the editor's help (window coordinates)

    public android.graphics.RectF getAddButtonBound() {
        // Returns a new RectF, so changes made by the help cannot move the hit rects.
        return toWindow(mBtnPageAdd);
    }

    public android.graphics.RectF getCopyButtonBounds() {
        return toWindow(mBtnPageCopy);
    }

    public android.graphics.RectF getRemoveButtonBounds() {
        return toWindow(mBtnPageRem);
    }

    public android.graphics.RectF getResizeButtonBounds() {
        // The resize bound is the size-mode toggle, not the width handle.
        return toWindow(mBtnSizeMode);
    }

    private android.graphics.RectF toWindow(Rect r) {
        android.graphics.RectF res = new android.graphics.RectF(r);
        res.offset(mViewMatrixX, mViewMatrixY);
        return res;
    }

    // ----- PTE_CewePrintCreative.ViewButtons

    @Override
    public Rect getViewHitRectBtnSizeModeWidth() {
        // Returns the live rect rather than a copy, so the touch engine always sees the latest
        // layout.
        return mBtnSizeMode;
    }

    @Override
    public Rect getViewHitRectBtnSizeWidth() {
        return mBtnSizeWidth;
    }

    @Override
    public Rect getViewHitRectBtnPageAdd() {
        return mBtnPageAdd;
    }

    @Override
    public Rect getViewHitRectBtnPageRem() {
        return mBtnPageRem;
    }

    @Override
    public Rect getViewHitRectBtnPageCopy() {
        return mBtnPageCopy;
    }

    @Override
    public boolean isBtnPageAddVisible() {
        // Tied to size mode, the same condition that hides the page buttons in drawViewToolCustom.
        return !mSizeModeEnabled;
    }

    @Override
    public boolean isBtnPageCopyEnabled() {
        return true;
    }

    @Override
    public boolean isBtnPageRemEnabled() {
        return mBtnPageRemEnabled;
    }

    @Override
    public boolean isBtnPageAddEnabled() {
        return true;
    }

    @Override
    public void setToolMode(ToolModePrintCreative toolMode) {
        // Null is stored as NONE, so the comparison in drawButton never meets null.
        mToolMode = toolMode == null ? ToolModePrintCreative.NONE : toolMode;
        dispatchOnRedraw();
    }

    @Override
    public float getMarginLeft() {
        // This margin also sets the gap between buttons and the page, and between the buttons
        // themselves, in layoutButtons.
        return UIProperties.GetMargin();
    }
}
