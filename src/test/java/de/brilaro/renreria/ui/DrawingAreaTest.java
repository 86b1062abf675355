/*
 * Builds a texture-view drawing area under Robolectric, hands it a 200 by 100 surface and feeds it
 * a down, two moves and an up as touch events. It checks that one stroke with the pen's color
 * lands in the drawing, and that the toolbar's undo and redo buttons remove and restore it.
 */
package de.brilaro.renreria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewGroup;

import de.brilaro.renreria.model.Drawing;
import de.brilaro.renreria.model.PenSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DrawingAreaTest {

    /**
     * Sends a single-pointer touch event straight to the view, then recycles it because
     * MotionEvent.obtain takes events from a pool.
     */
    private static void touch(TextureView view, int action, float x, float y, long time) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void inkDrawnIntoTheAreaBecomesAStrokeOfTheDrawingAndCanBeUndone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PenSettings pen = new PenSettings();
        pen.setColor(Color.BLUE);
        pen.setWidth(8f);
        DrawingToolbar toolbar = new DrawingToolbar(context, pen);
        Drawing drawing = new Drawing();
        IDrawingArea area = DrawingAreas.createTextureViewArea(context, drawing, toolbar);
        TextureView view = (TextureView) ((ViewGroup) area.getMainView()).getChildAt(0);
        // Robolectric provides no real surface, so the available callback is invoked by hand with
        // a size of 200 by 100.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 200, 100);

        touch(view, MotionEvent.ACTION_DOWN, 20, 50, 0);
        touch(view, MotionEvent.ACTION_MOVE, 60, 50, 20);
        touch(view, MotionEvent.ACTION_MOVE, 100, 52, 40);
        touch(view, MotionEvent.ACTION_UP, 140, 50, 60);

        assertEquals(1, drawing.getStrokes().size());
        assertEquals(Color.BLUE, drawing.getStrokes().get(0).pen().getColor());
        ViewGroup tools = toolbar.getMainLayout();
        // Undo and redo are the third and fourth children of the toolbar layout.
        tools.getChildAt(2).performClick(); // undo
        assertTrue(drawing.getStrokes().isEmpty());
        tools.getChildAt(3).performClick(); // redo
        assertEquals(1, drawing.getStrokes().size());
        area.destroy();
    }
}
