/*
 * Draws a green 100x80 source through BD_Polaroid onto empty target bitmaps. It then samples
 * single pixels to check the white frame, the content, the shadow and where the drawing lands on
 * the target. Each test creates its bitmaps through the shared SkiaGraphics instance and destroys
 * them at the end.
 */
package com.brilaro.wdg.bitmap.drawer;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BD_PolaroidTest {
    @Test
    public void drawsFrameContentAndShadow() throws Exception {
        SkiaGraphics g = SkiaGraphics.getInstance();
        IBitmap src = g.createBitmap(100, 80);
        src.eraseColor(0xFF00FF00);
        IBitmap dst = g.createBitmap(140, 140);

        // content 80x80 with a 10 px border; the 88x88 shadow bitmap lands at 26,26
        new BD_Polaroid().onDraw(dst, new BD_Polaroid.CFG_Polaroid(10, 8, 0, BD_Polaroid.CFG_Polaroid.SHADOW_DIRECTION_BOTTOM_RIGHT, 0), src);

        // The shadow bitmap is centred, at (140 - 88) / 2 = 26, and offset 5 from its corner falls
        // on the white frame.
        assertEquals(0xFFFFFFFF, dst.getPixel(26 + 5, 26 + 5));
        assertEquals(0xFF00FF00, dst.getPixel(26 + 40, 26 + 40));
        int shadow = dst.getPixel(26 + 40, 26 + 81);
        // The unsigned shift isolates the alpha byte, so the shadow pixel must be black with more
        // than 100 of 255 in alpha.
        assertTrue("shadow " + Integer.toHexString(shadow), (shadow >>> 24) > 100 && (shadow & 0xFFFFFF) == 0);
        // Outside the centred drawing the target stays fully transparent.
        assertEquals(0, dst.getPixel(5, 5));

        src.destroy();
        dst.destroy();
    }

    @Test
    public void drawsTopLeftShadowWithItsBorderCentredOnANonSquareTarget() throws Exception {
        SkiaGraphics g = SkiaGraphics.getInstance();
        IBitmap src = g.createBitmap(100, 80);
        src.eraseColor(0xFF00FF00);
        IBitmap dst = g.createBitmap(140, 180);

        // the 88x88 shadow bitmap lands at 26,46; white from 8 to 88, content from 18 to 78
        new BD_Polaroid().onDraw(dst, new BD_Polaroid.CFG_Polaroid(10, 8, 0, BD_Polaroid.CFG_Polaroid.SHADOW_DIRECTION_TOP_LEFT, 0), src);

        // The drawing is centred on the taller target too, since 46 is (180 - 88) / 2. Offset 48
        // lies inside the content, and offset 83 lies on the frame past the content's right and
        // bottom edges.
        assertEquals(0xFF00FF00, dst.getPixel(26 + 48, 46 + 48));
        assertEquals(0xFFFFFFFF, dst.getPixel(26 + 83, 46 + 48));
        assertEquals(0xFFFFFFFF, dst.getPixel(26 + 48, 46 + 83));

        src.destroy();
        dst.destroy();
    }
}
