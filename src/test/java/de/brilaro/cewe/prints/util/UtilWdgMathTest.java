package de.brilaro.cewe.prints.util;

import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.skia.Matrix;

import de.brilaro.core.math.Vec2f;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class UtilWdgMathTest {

    /** A photo covers the print centered, then the print's own move (in print units) shifts it. */
    @Test
    public void productionMatrixCoversPrintAndAppliesPrintMoveAtOutputDensity() {
        Vec2f output = new Vec2f(300, 200);
        Vec2f printSize = new Vec2f(150, 100); // construction-manual units: half the output density
        IMatrix printMove = new Matrix();
        printMove.setTranslate(10, 0);

        IMatrix m = new Matrix();
        UtilWdgMath.matrixConcatOtherDensity(m, output, printMove, printSize);
        UtilWdgMath.matrixFitOutsideCenter(m, new Vec2f(100, 100), output);

        float[] pts = {0, 0, 100, 100};
        m.mapPoints(pts);
        // cover scale 3, centered vertically (-50), then 10 print units = 20 output pixels
        assertArrayEquals(new float[]{20, -50, 320, 250}, pts, 1e-3f);
    }

    @Test
    public void dimFitInsideKeepsProportions() {
        Vec2f r = UtilWdgMath.dimFitInside(new Vec2f(150, 100), new Vec2f(100, 100));
        assertArrayEquals(new float[]{100, 66.667f}, new float[]{r.x, r.y}, 1e-3f);
    }
}
