package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.AbsProjectEngineController;

/**
 * Transparent layer above the project view on which the edit engine draws its tools (handles,
 * buttons of the selected area).
 */
public class ViewTools extends View {

    /**
     * Told when the tools must be drawn again.
     */
    public interface ListenerTools {
        void drawTools();
    }

    private final AbsProjectEngineController.ListenerOnDraw mDrawer;

    public ViewTools(Context context, AbsProjectEngineController.ListenerOnDraw drawer) {
        super(context);
        mDrawer = drawer;
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawer != null && mDrawer.onDraw(canvas)) {
            postInvalidateOnAnimation();
        }
    }
}
