/*
 * Drives a GDZoomTranslateRotate with synthetic MotionEvents and checks the matrix it reports. A
 * one-finger drag translates the matrix only after moving beyond the touch slop. A two-finger
 * spread scales around the fingers' midpoint, up to a set maximum. setScaleTranslate applies
 * values directly and then calls back. One listener, created per detector, writes interaction
 * start and end into mLog and copies each reported matrix into mValues, so assertions read the
 * last matrix passed to onMatrixChanged.
 */
package de.brilaro.android.core.touch;

import android.app.Application;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * One finger pans the matrix once it passed the slop; two fingers spreading apart zoom around
 * their centre, within the scale limits; code sets scale and translation directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GDZoomTranslateRotateTest {

    /**
     * Holds entries "start <userInitiated>" and "end <userInitiated>" in callback order; tests
     * compare the whole list through toString.
     */
    private final List<String> mLog = new ArrayList<>();
    /**
     * The nine values of the latest matrix from onMatrixChanged, read with the Matrix index
     * constants; they stay zero until the first change.
     */
    private final float[] mValues = new float[9];

    private GDZoomTranslateRotate detector() {
        GDZoomTranslateRotate gd = new GDZoomTranslateRotate(RuntimeEnvironment.getApplication());
        gd.setOnGestureListener(new GDZoomTranslateRotate.GDListener() {
            @Override
            public void onInteractionStart(boolean userInitiated) {
                mLog.add("start " + userInitiated);
            }

            @Override
            public void onMatrixChanged(Matrix matrix, boolean userInitiated) {
                // Copying the values keeps what the matrix held at this callback, whatever later
                // happens to the object.
                matrix.getValues(mValues);
            }

            @Override
            public void onInteractionEnd(boolean userInitiated) {
                mLog.add("end " + userInitiated);
            }
        });
        return gd;
    }

    /**
     * A single-pointer event at (x, y), with down time and event time both now and no meta state.
     */
    private static MotionEvent one(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /**
     * Pointers get ids 0 and 1 and the finger tool type, so the detector sees two distinct
     * fingers.
     */
    private static MotionEvent two(int action, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
        }
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        // Arguments after the coords: meta state 0, button state 0, x and y precision 1, then
        // device id, edge flags, source and flags all 0.
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void oneFingerPansAfterTheSlop() {
        GDZoomTranslateRotate gd = detector();
        gd.onTouchEvent(one(MotionEvent.ACTION_DOWN, 100, 100));
        // A one-pixel move stays inside the slop, so no start is logged yet.
        gd.onTouchEvent(one(MotionEvent.ACTION_MOVE, 101, 100));
        assertTrue("no start within the slop", mLog.isEmpty());
        // Crossing the slop starts the pan here; the expected translation of (50, 30) is 250 - 200
        // and 130 - 100, so the jump from 100 to 200 is not counted.
        gd.onTouchEvent(one(MotionEvent.ACTION_MOVE, 200, 100));
        gd.onTouchEvent(one(MotionEvent.ACTION_MOVE, 250, 130));
        gd.onTouchEvent(one(MotionEvent.ACTION_UP, 250, 130));
        // The start is reported as user-initiated while the end is expected with false.
        assertEquals("[start true, end false]", mLog.toString());
        assertEquals(50f, mValues[Matrix.MTRANS_X], 0.01f);
        assertEquals(30f, mValues[Matrix.MTRANS_Y], 0.01f);
        // Only one pointer was ever down since the touch-down.
        assertFalse(gd.isMultiTouchSinceTouchDown());
    }

    @Test
    public void twoFingersZoomAroundTheirCentreWithinTheLimits() {
        GDZoomTranslateRotate gd = detector();
        gd.setMaxScale(3f);
        gd.onTouchEvent(one(MotionEvent.ACTION_DOWN, 100, 100));
        // Pointer index 1 is encoded into the action through ACTION_POINTER_INDEX_SHIFT; the
        // fingers start 100 pixels apart.
        gd.onTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        // A move with unchanged positions starts the gesture without changing the scale.
        gd.onTouchEvent(two(MotionEvent.ACTION_MOVE, 100, 100, 200, 100)); // starts
        // The distance goes from 100 to 200, so the scale is 200 / 100 = 2.
        gd.onTouchEvent(two(MotionEvent.ACTION_MOVE, 50, 100, 250, 100)); // twice as far apart
        assertEquals(2f, gd.getScale(), 0.01f);
        // the centre (150, 100) stays in place
        float[] p = {150, 100};
        // With scale 2 around (150, 100), x maps to 150 * 2 + tx, which equals 150 only if tx is
        // -150.
        gd.getCurrentMatrix().mapPoints(p);
        assertEquals(150f, p[0], 0.5f);
        // A distance of 400 would give 4, but the result is clamped to the maximum of 3 set above.
        gd.onTouchEvent(two(MotionEvent.ACTION_MOVE, 0, 100, 400, 100)); // would be 4x
        assertEquals(3f, gd.getScale(), 0.01f);
        assertTrue(gd.isMultiTouchSinceTouchDown());
    }

    @Test
    public void codeSetsScaleAndTranslation() {
        GDZoomTranslateRotate gd = detector();
        boolean[] done = {false};
        // It returns true because the values change; done is already true when it returns, so with
        // the fifth argument false the completion runs before the call ends.
        assertTrue(gd.setScaleTranslate(2f, 2f, 10f, 20f, false, () -> done[0] = true));
        assertTrue(done[0]);
        // A change made by code reports userInitiated false at both start and end.
        assertEquals("[start false, end false]", mLog.toString());
        assertEquals(2f, mValues[Matrix.MSCALE_X], 0.001f);
        assertEquals(20f, mValues[Matrix.MTRANS_Y], 0.001f);
        // the same again changes nothing
        assertFalse(gd.setScaleTranslate(2f, 2f, 10f, 20f, false, null));
        assertTrue(gd.hasAnimationEnded());
    }
}
