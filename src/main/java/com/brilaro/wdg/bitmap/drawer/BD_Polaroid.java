/*
 * Renders a source bitmap as a square polaroid-style print: a white card holding the image inside
 * a border, with a soft shadow on two sides, rotated onto the destination. onDraw first builds the
 * card and its shadow in a temporary bitmap, choosing the shadow sides and the image crop by
 * shadowDirection. It then draws that bitmap centred and rotated on dst and destroys it.
 * CFG_Polaroid carries the sizes, angle and direction and feeds all of them into the hash.
 */
package com.brilaro.wdg.bitmap.drawer;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.bitmap.BitmapDrawer;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;

/**
 * Draws a visual border around the image which resembles a polaroid photography.
 */
public class BD_Polaroid implements BitmapDrawer<BD_Polaroid.CFG_Polaroid> {
    @Override
    public void onPrepareDraw(int contentWidth, int contentHeight, CFG_Polaroid cfg, IBitmap... srcs) throws Exception {
        // not needed
    }

    @Override
    public void onDraw(IBitmap dst, CFG_Polaroid polaroid, IBitmap... srcs) throws Exception {
        int sizeShadow = polaroid.sizeShadow;
        int shadowDir = polaroid.shadowDirection;
        int sizeBorder = polaroid.sizeBorder;
        // #1 generate the shadow
        IGraphics graphics = dst.getGraphics();
        // Only the first source is used, so srcs must hold at least one bitmap.
        IBitmap src = srcs[0];
        // The card is a square whose side is the shorter source edge; e.g. a 400x300 source gives
        // 300.
        int contentLen = Math.min(src.getWidth(), src.getHeight());
        IPaint bitmapPaint = graphics.createPaint();
        bitmapPaint.setFilterBitmap(true);

        IPaint fillWhite = graphics.createPaint();
        fillWhite.setColor(0xFFFFFFFF);

        IPaint shadowPaint = graphics.createPaint();
        shadowPaint.setAntiAlias(true);

        // The extra sizeShadow in each direction leaves room for the shadow strips outside the
        // card on the shadowed sides.
        IBitmap shadowBmp = graphics.createBitmap(contentLen + sizeShadow, contentLen + sizeShadow);
        ICanvas shadowCvs = graphics.createCanvas(shadowBmp);

        RectF rect = new RectF();
        // Top-left layout: the card sits at offset (sizeShadow, sizeShadow) so the shadow fits
        // above it and to its left.
        if (shadowDir == CFG_Polaroid.SHADOW_DIRECTION_TOP_LEFT) {
            // fill middle
            shadowCvs.drawRect(sizeShadow, sizeShadow, contentLen + sizeShadow, contentLen + sizeShadow, fillWhite);

            // draw content
            Rect contentRectSrc = new Rect(0, 0, contentLen, contentLen);
            // The source's top-left contentLen square is scaled into the card minus its border, so
            // the image is shrunk by 2*sizeBorder rather than cropped further.
            rect.set(sizeShadow + sizeBorder, sizeShadow + sizeBorder, sizeShadow + contentLen - sizeBorder, sizeShadow + contentLen - sizeBorder);
            shadowCvs.drawBitmap(src, contentRectSrc, rect, null);

            // draw skirts
            shadowPaint.setShader(graphics.createRadialGradient(sizeShadow, contentLen, sizeShadow, 0xFF000000, 0x00000000, IShader.TileMode.CLAMP));
            // Corner pieces are quarter arcs of radial gradients of radius sizeShadow, dark at the
            // centre and clear at the rim, which round off the ends of the straight strips.
            rect.set(0, contentLen - sizeShadow, sizeShadow * 2, contentLen + sizeShadow);
            shadowCvs.drawArc(rect, 90, 90, true, shadowPaint);

            shadowPaint.setShader(graphics.createRadialGradient(sizeShadow, sizeShadow, sizeShadow, 0xFF000000, 0x00000000, IShader.TileMode.CLAMP));
            rect.set(0, 0, sizeShadow * 2, sizeShadow * 2);
            shadowCvs.drawArc(rect, 180, 90, true, shadowPaint);

            // border
            shadowPaint.setShader(graphics.createRadialGradient(contentLen, sizeShadow, sizeShadow, 0xFF000000, 0x00000000, IShader.TileMode.CLAMP));
            rect.set(contentLen - sizeShadow, 0, contentLen + sizeShadow, sizeShadow * 2);
            shadowCvs.drawArc(rect, -90, 90, true, shadowPaint);

            // Straight strips fade from clear at the bitmap edge to black where they meet the
            // card, matching the corner pieces.
            shadowPaint.setShader(graphics.createLinearGradient(0, 0, 0, sizeShadow, 0x00000000, 0xFF000000, IShader.TileMode.CLAMP));
            rect.set(sizeShadow, 0, contentLen, sizeShadow);
            shadowCvs.drawRect(rect, shadowPaint);

            shadowPaint.setShader(graphics.createLinearGradient(0, 0, sizeShadow, 0, 0x00000000, 0xFF000000, IShader.TileMode.CLAMP));
            rect.set(0, sizeShadow, sizeShadow, contentLen);
            shadowCvs.drawRect(rect, shadowPaint);

        } else if (shadowDir == CFG_Polaroid.SHADOW_DIRECTION_BOTTOM_RIGHT) {
            // Bottom-right layout: the card sits at the origin and the shadow spills past
            // contentLen to the right and below.
            shadowCvs.drawRect(0, 0, contentLen, contentLen, fillWhite);

            // draw content
            int cContentLen = contentLen - 2 * sizeBorder;
            // Here the source is cropped, not scaled: a centred square of side contentLen -
            // 2*sizeBorder is copied 1:1 into the border inset. Example: a 400x300 source with
            // border 10 gives contentLen 300, side 280, cx 200, cy 150, so source (60,10,340,290)
            // maps to (10,10,290,290).
            int cx = src.getWidth() / 2;
            int cy = src.getHeight() / 2;
            int l = cx - cContentLen / 2;
            int t = cy - cContentLen / 2;
            Rect contentRectSrc = new Rect(l, t, l + cContentLen, t + cContentLen);
            rect.set(sizeBorder, sizeBorder, contentLen - sizeBorder, contentLen - sizeBorder);
            shadowCvs.drawBitmap(src, contentRectSrc, rect, null);

            // skirts
            shadowPaint.setShader(graphics.createRadialGradient(sizeShadow, contentLen, sizeShadow, 0xFF000000, 0x00000000, IShader.TileMode.CLAMP));
            rect.set(0, contentLen - sizeShadow, sizeShadow * 2, contentLen + sizeShadow);
            shadowCvs.drawArc(rect, 90, 90, true, shadowPaint);

            shadowPaint.setShader(graphics.createRadialGradient(contentLen, contentLen, sizeShadow, 0xFF000000, 0x00000000, IShader.TileMode.CLAMP));
            rect.set(contentLen - sizeShadow, contentLen - sizeShadow, contentLen + sizeShadow, contentLen + sizeShadow);
            shadowCvs.drawArc(rect, 0, 90, true, shadowPaint);

            shadowPaint.setShader(graphics.createRadialGradient(contentLen, sizeShadow, sizeShadow, 0xFF000000, 0x00000000, IShader.TileMode.CLAMP));
            rect.set(contentLen - sizeShadow, 0, contentLen + sizeShadow, sizeShadow * 2);
            shadowCvs.drawArc(rect, -90, 90, true, shadowPaint);

            // bottom
            shadowPaint.setShader(graphics.createLinearGradient(0, contentLen, 0, contentLen + sizeShadow, 0xFF000000, 0x00000000, IShader.TileMode.CLAMP));
            // The bottom and right strips run from black at the card edge to clear sizeShadow
            // beyond it, and start at sizeShadow so they meet the corner arcs.
            rect.set(sizeShadow, contentLen, contentLen, contentLen + sizeShadow);
            shadowCvs.drawRect(rect, shadowPaint);

            // right
            shadowPaint.setShader(graphics.createLinearGradient(contentLen, 0, contentLen + sizeShadow, 0, 0xFF000000, 0x00000000, IShader.TileMode.CLAMP));
            rect.set(contentLen, sizeShadow, contentLen + sizeShadow, contentLen);
            shadowCvs.drawRect(rect, shadowPaint);
        }

        // #2 draw shadow bitmap
        ICanvas grCanvas = graphics.createCanvas(dst);
        // With any shadowDirection other than the two constants neither branch draws, and
        // shadowBmp is composited as it was created.
        int cx = dst.getWidth() / 2;
        // Uses dst width and height, so this is the dst centre.
        int cy = dst.getHeight() / 2;
        // Rotating about the dst centre turns the card about its own middle, since the card is
        // drawn centred on that same point.
        grCanvas.rotate(polaroid.rot, cx, cy);
        grCanvas.drawBitmap(shadowBmp, cx - shadowBmp.getWidth() / 2, cy - shadowBmp.getHeight() / 2, bitmapPaint);
        // The temporary bitmap is released as soon as it is drawn, so none is kept between calls.
        shadowBmp.destroy();
    }


    public static class CFG_Polaroid implements Hashable {
        /**
         * Only these two values select a layout in onDraw.
         */
        public static final int SHADOW_DIRECTION_TOP_LEFT = 1;
        public static final int SHADOW_DIRECTION_BOTTOM_RIGHT = 0;
        final int sizeBorder;
        final int sizeShadow;
        final float rot; // in degree
        final int shadowDirection;
        final int additionalRotSpace;

        /**
         * @param sizeBorder         the size of the white border around the image
         * @param sizeShadow         the shadow size in pixel
         * @param rot                the rotation in degrees
         * @param shadowDirection    the shadow direction from {@link #SHADOW_DIRECTION_BOTTOM_RIGHT} {@link #SHADOW_DIRECTION_TOP_LEFT}
         * @param additionalRotSpace needed additional space in pixel around the image for rotation
         */
        public CFG_Polaroid(int sizeBorder, int sizeShadow, float rot, int shadowDirection, int additionalRotSpace) {
            this.sizeBorder = sizeBorder;
            this.sizeShadow = sizeShadow;
            this.rot = rot;
            this.shadowDirection = shadowDirection;
            this.additionalRotSpace = additionalRotSpace;
        }

        @Override
        public void hash(HashCalculator c) {
            // All five fields go in a fixed order, so configurations that differ in any field feed
            // different input to the calculator.
            c.update(sizeBorder);
            c.update(sizeShadow);
            c.update(rot);
            c.update(shadowDirection);
            c.update(additionalRotSpace);
        }
    }
}
