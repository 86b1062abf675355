/*
 * Tests the outline BoundaryBuilder makes around a stroke given as x, y, width triples. A straight
 * line gets round caps beyond its ends, a single repeated point becomes a circle, and no path
 * gives no boundary.
 */
package com.renreria.ink.boundary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.PointF;

import java.nio.FloatBuffer;
import java.util.List;

import org.junit.Test;

public class BoundaryBuilderTest {

    /** Checks that the segments join up into a closed contour and returns its bounds. */
    private static float[] closedBounds(Boundary boundary) {
        int contours = 0;
        // Bounds are kept as minX, minY, maxX, maxY and start at the extremes, so the first end
        // point sets them.
        float[] bounds = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
        for (List<PointF[]> contour : boundary) {
            contours++;
            // Each segment is four points with its ends at 0 and 3. The walk starts from the last
            // segment's end, so the contour must also close on itself. Bounds come from segment
            // ends only.
            PointF[] last = contour.get(contour.size() - 1);
            PointF end = last[3];
            for (PointF[] segment : contour) {
                assertEquals(end.x, segment[0].x, 1e-3f);
                assertEquals(end.y, segment[0].y, 1e-3f);
                end = segment[3];
                bounds[0] = Math.min(bounds[0], end.x);
                bounds[1] = Math.min(bounds[1], end.y);
                bounds[2] = Math.max(bounds[2], end.x);
                bounds[3] = Math.max(bounds[3], end.y);
            }
        }
        assertEquals(1, contours);
        return bounds;
    }

    @Test
    public void outlinesALineWithRoundCapsOutwardsAndADotAsCircle() {
        BoundaryBuilder line = new BoundaryBuilder();
        // Width 4 along y = 20 from x 10 to 50: half the width, 2, on every side gives bounds 8 to
        // 52 and 18 to 22.
        line.addPath(FloatBuffer.wrap(new float[] { 10, 20, 4, 30, 20, 4, 50, 20, 4 }), 9, 3);
        float[] bounds = closedBounds(line.getBoundary());
        assertEquals(8f, bounds[0], 1e-3f);
        assertEquals(18f, bounds[1], 1e-3f);
        assertEquals(52f, bounds[2], 1e-3f);
        assertEquals(22f, bounds[3], 1e-3f);

        BoundaryBuilder dot = new BoundaryBuilder();
        // Two triples at the same point, with widths 6 and 2; the bounds 2 and 8 are 5 minus and
        // plus 3, which is half the larger width.
        dot.addPath(FloatBuffer.wrap(new float[] { 5, 5, 6, 5, 5, 2 }), 6, 3);
        float[] dotBounds = closedBounds(dot.getBoundary());
        assertEquals(2f, dotBounds[0], 1e-3f);
        assertEquals(8f, dotBounds[3], 1e-3f);

        assertNull(new BoundaryBuilder().getBoundary());
    }
}
