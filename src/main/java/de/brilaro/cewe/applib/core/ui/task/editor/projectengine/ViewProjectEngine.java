/*
 * Hosts the three project engines in one view. Size changes reach every engine and then the
 * viewport listener, and touches go to the touch engine. Drawing goes to an optional draw listener
 * first and then to the render engine. The render engine may need several passes, so the view
 * keeps posting frames until it and the edit engine report they are done.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.projectengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectRenderEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;
import de.brilaro.wdg.android.AndroidCanvas;

/**
 * Shows the project: the render engine draws it, touches go to the touch engine, and size
 * changes become the viewport of the engines.
 */
public class ViewProjectEngine extends FrameLayout implements IViewProjectEngine {

    protected final IProjectRenderEngine mRenderEngine;
    protected final IProjectTouchEngine mTouchEngine;
    protected final IProjectEditEngine mEditEngine;

    private AbsProjectEngineController.ListenerOnSetViewport mListenerOnSetViewport;
    private AbsProjectEngineController.ListenerOnDraw mListenerOnDraw;

    public ViewProjectEngine(Context context, IProjectRenderEngine renderEngine, IProjectTouchEngine touchEngine,
                             IProjectEditEngine editEngine) {
        super(context);
        mRenderEngine = renderEngine;
        mTouchEngine = touchEngine;
        mEditEngine = editEngine;
        // FrameLayout skips onDraw by default; without this the project would never be drawn.
        setWillNotDraw(false);
    }

    @Override
    public void setListenerOnSetViewport(AbsProjectEngineController.ListenerOnSetViewport listener) {
        mListenerOnSetViewport = listener;
        // If the view is already laid out, onSizeChanged will not fire again until the size
        // changes, so the new listener gets the current size at once.
        if (listener != null && getWidth() > 0 && getHeight() > 0) {
            listener.onSetViewport(getWidth(), getHeight());
        }
    }

    /**
     * A listener that draws instead of the render engine (returns true when it drew).
     */
    public void setListenerOnDraw(AbsProjectEngineController.ListenerOnDraw listener) {
        mListenerOnDraw = listener;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each non-null engine is cast to IAbsProjectEngineTask and given the new size before the
        // listener is told.
        for (Object engine : new Object[]{mRenderEngine, mTouchEngine, mEditEngine}) {
            if (engine != null) {
                ((de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IAbsProjectEngineTask<?>) engine)
                        .setViewPort(w, h);
            }
        }
        if (mListenerOnSetViewport != null) {
            mListenerOnSetViewport.onSetViewport(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A draw listener that returns true replaces the render engine for this frame.
        if (mListenerOnDraw != null && mListenerOnDraw.onDraw(canvas)) {
            return;
        }
        if (mRenderEngine != null) {
            @SuppressWarnings("unchecked")
            boolean complete = mRenderEngine.draw(new AndroidCanvas(canvas));
            if (!complete || mRenderEngine.needMoreInvalidate()
                    || (mEditEngine != null && mEditEngine.needMoreInvalidate())) {
                // Asks for another frame at the next display refresh while drawing is incomplete
                // or an engine still needs frames, which repeats until all three checks are false.
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchEngine != null && mTouchEngine.onTouch(event)) {
            // A consumed touch redraws the view; any other touch goes to the FrameLayout's default
            // handling.
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
