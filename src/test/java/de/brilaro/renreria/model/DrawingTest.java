/*
 * Round-trips a drawing with one eraser stroke through its stream format and checks that the pen
 * survives. It then checks that rescaling moves the curve points, and that an unknown format
 * version is rejected with IOException.
 */
package de.brilaro.renreria.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class DrawingTest {

    @Test
    public void keepsStrokesThroughTheFileFormatAndScalesThemToTheViewSize() throws Exception {
        PenSettings eraser = new PenSettings();
        eraser.setEraser(true);
        eraser.setWidth(30f);
        Curve curve = new Curve();
        curve.setStartPoint(new PointF(10, 20));
        curve.addCubic(11, 21, 12, 22, 13, 23);
        Drawing drawing = new Drawing();
        drawing.rescale(100, 50);
        drawing.addStroke(new Stroke(eraser, Arrays.asList(curve)));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        drawing.writeToStream(out);
        Drawing read = new Drawing();
        read.readFromStream(new ByteArrayInputStream(out.toByteArray()));

        assertEquals(1, read.getStrokes().size());
        Stroke stroke = read.getStrokes().get(0);
        assertTrue(stroke.pen().isEraser());
        assertEquals(30f, stroke.pen().getWidth(), 0f);
        read.rescale(200, 25);
        // The points were given at a view size of 100 by 50; rescaling to 200 by 25 doubles x and
        // halves y, so 10, 20 becomes 20, 10 and 13, 23 becomes 26, 11.5.
        assertArrayEquals(new float[] { 20, 10, 22, 10.5f, 24, 11, 26, 11.5f }, stroke.curves().get(0).getPoints(), 1e-4f);

        try {
            new Drawing().readFromStream(new ByteArrayInputStream(new byte[] { 0, 0, 0, 9 }));
            fail();
        } catch (IOException expected) {
            // unknown format version
        }
    }
}
