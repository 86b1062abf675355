package de.brilaro.cewe.applib.card.ui.task.editor.engines;

import android.content.Context;
import android.graphics.Canvas;

import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;

import javax.annotation.Nullable;

/**
 * Touch engine for cards. Besides the areas, it handles the buttons that the card's edit engine
 * draws on the page (e.g. the one that unlocks the inside pages): pressed while touched, clicked
 * when the touch ends on the button it started on.
 */
public class PTE_CeweCard extends PTE_Cewe {

    /**
     * The buttons drawn on the card's page.
     */
    public interface ExtraButtons {
        enum Button {
            MAKE_DUPLEX
        }

        /** The button at the view point, or null. */
        @Nullable
        Button getButtonAt(float screenX, float screenY);

        /** Sets the drawable state (e.g. enabled, pressed) of the button. */
        void setButtonState(Button button, int[] state);

        void onClickButton(Button button);

        /** Draws the visible buttons; returns whether there was one. */
        boolean drawButtons(Canvas canvas);
    }

    private static final int[] STATE_ENABLED = new int[]{android.R.attr.state_enabled};
    private static final int[] STATE_PRESSED = new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed};

    private ExtraButtons mExtraButtons;
    private ExtraButtons.Button mButtonTouchDown;

    public PTE_CeweCard(Context context, IGraphics graphics, int outsideToolOffset, float toolSizeTouched,
                        AreaHelper areaHelper, SnapController snapController,
                        ImagePreviewsCallbacks imagePreviewsCallbacks) {
        super(context, graphics, outsideToolOffset, toolSizeTouched, areaHelper, snapController, imagePreviewsCallbacks);
    }

    /**
     * The buttons come from the edit engine, which is made after the touch engine.
     */
    public void setExtraButtons(ExtraButtons extraButtons) {
        mExtraButtons = extraButtons;
    }

    private ExtraButtons.Button getHitButton(float x, float y) {
        return mExtraButtons == null ? null : mExtraButtons.getButtonAt(x * mViewMatrixS, y * mViewMatrixS);
    }

    @Override
    protected boolean containsToolViewCustom(float x, float y) {
        // reset on every touch-down, so a button of an earlier touch can't be clicked
        mButtonTouchDown = getHitButton(x, y);
        return mButtonTouchDown != null || super.containsToolViewCustom(x, y);
    }

    @Override
    protected void onTouchDownViewToolCustom(float x, float y) {
        if (mButtonTouchDown != null) {
            mExtraButtons.setButtonState(mButtonTouchDown, STATE_PRESSED);
        }
        super.onTouchDownViewToolCustom(x, y);
    }

    @Override
    protected boolean onTouchMoveViewToolCustom(float x, float y) {
        if (mButtonTouchDown == null) {
            return super.onTouchMoveViewToolCustom(x, y);
        }
        // the button stays pressed only while the finger stays on it
        boolean onButton = mButtonTouchDown == getHitButton(x, y);
        mExtraButtons.setButtonState(mButtonTouchDown, onButton ? STATE_PRESSED : STATE_ENABLED);
        return onButton;
    }

    @Override
    protected void onToolModeChanged(ToolMode toolMode) {
        if (toolMode != ToolMode.VIEW_CUSTOM || mButtonTouchDown == null) {
            super.onToolModeChanged(toolMode);
        }
    }

    @Override
    protected void onTouchUpViewToolCustom(float x, float y) {
        ExtraButtons.Button button = mButtonTouchDown;
        mButtonTouchDown = null;
        if (button != null) {
            mExtraButtons.setButtonState(button, STATE_ENABLED);
            if (button == getHitButton(x, y)) {
                mExtraButtons.onClickButton(button);
            }
        }
        super.onTouchUpViewToolCustom(x, y);
    }
}
