/*
 * Tests that SpeedPathBuilder drops points that move less than the threshold and maps the speed
 * between kept points to the stroke width. Each point is added with addPoint, and the part it
 * returns is passed straight back with addPathPart, as the helper does.
 */
package com.renreria.ink.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renreria.ink.path.PathUtils.Phase;

import java.nio.FloatBuffer;

import org.junit.Test;

public class SpeedPathBuilderTest {

    private static void add(SpeedPathBuilder builder, Phase phase, float x, float y, long time) {
        FloatBuffer part = builder.addPoint(phase, x, y, time);
        builder.addPathPart(part, builder.getPathPartSize());
    }

    @Test
    public void dropsPointsBelowTheThresholdAndWidensWithSpeed() {
        SpeedPathBuilder builder = new SpeedPathBuilder();
        // With speeds normalized from 100 to 1100 px/s and widths from 2 to 20, a speed of 600
        // px/s is half way, since (600 - 100) / 1000 = 0.5, and gives 2 + 0.5 × 18 = 11; 100 px/s
        // or less gives 2.
        builder.setNormalizationConfig(100f, 1100f);
        builder.setMovementThreshold(2f);
        builder.setPropertyConfig(PathBuilder.PropertyName.Width, 2f, 20f, Float.NaN, Float.NaN,
                PathBuilder.PropertyFunction.Power, 1f, false);

        add(builder, Phase.BEGIN, 0, 0, 0);
        add(builder, Phase.MOVE, 1, 0, 10);    // closer than the threshold
        assertEquals(3, builder.getPathSize());
        add(builder, Phase.MOVE, 6, 0, 10);    // 600 px/s: half way
        add(builder, Phase.MOVE, 30, 0, 20);   // 2400 px/s: beyond the maximum
        assertFalse(builder.hasFinished());
        add(builder, Phase.END, 31, 0, 30);    // slow, but the end is always taken

        // Four points are kept, three floats each (x, y, width), with widths 2, 11, 20 and 2; the
        // last point is at x 31.
        float[] path = new float[builder.getPathSize()];
        builder.getPathBuffer().get(path);
        assertEquals(12, path.length);
        assertEquals(2f, path[2], 1e-4f);
        assertEquals(11f, path[5], 1e-4f);
        assertEquals(20f, path[8], 1e-4f);
        assertEquals(31f, path[9], 1e-4f);
        assertEquals(2f, path[11], 1e-4f);
        assertTrue(builder.hasFinished());
    }
}
