package com.brilaro.wdg;

/**
 * The four corner points of a rectangle, as the core graphics class has them, built from a wdg
 * RectF.
 */
public class RectPointsF extends de.brilaro.core.graphics.RectPointsF {
    public RectPointsF() {
    }

    public RectPointsF(RectF r) {
        set(r);
    }

    public void set(RectF r) {
        coordinates[TOP_LEFT_X] = r.left;
        coordinates[TOP_LEFT_Y] = r.top;
        coordinates[TOP_RIGHT_X] = r.right;
        coordinates[TOP_RIGHT_Y] = r.top;
        coordinates[BOT_LEFT_X] = r.left;
        coordinates[BOT_LEFT_Y] = r.bottom;
        coordinates[BOT_RIGHT_X] = r.right;
        coordinates[BOT_RIGHT_Y] = r.bottom;
    }
}
