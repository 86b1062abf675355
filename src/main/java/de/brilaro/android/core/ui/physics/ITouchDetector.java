package de.brilaro.android.core.ui.physics;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on a view into scrolling along one axis.
 */
public interface ITouchDetector {
    interface TouchListener {
        void TD_onFling(float velocityX, float velocityY);

        void TD_onImmediateTouch(float x, float y);

        void TD_onLateTouch(float x, float y);

        void TD_upAt(int x, int y);

        void TD_downAt(int x, int y);

        boolean TD_longClickAt(int x, int y);

        void TD_onIdle();

        void TD_clickAt(int x, int y);
    }

    void setDynamics(Dynamics dynamics);

    /**
     * @param always scroll even if the content fits into the view
     */
    void setScrollAlways(boolean always);

    void offsetDynamics(int offset);

    boolean onTouch(View view, MotionEvent event);

    void stop();

    void snapTo(int position);

    /**
     * Moves a running fling on; call while drawing.
     *
     * @return true while the fling still moves
     */
    boolean computeScrollOffset();
}
