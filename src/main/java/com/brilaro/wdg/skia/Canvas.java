/*
 * Implements canvas drawing on an ImageBitmap through Java2D. Each draw call goes through
 * render(). render() locks the bitmap, copies its pixels into a premultiplied ARGB image, applies
 * the current clip, matrix and composite, runs the drawing and writes the pixels back. translate,
 * scale, rotate, concat and clipRect change the matrix and clip fields. save() pushes copies of
 * both and restore() pops them in last-in, first-out order. Bitmaps drawn onto the canvas are
 * copied into images first, so the paint's color filter and alpha can be applied to those copies
 * before compositing.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.UtilBitmap;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Draws into an ImageBitmap. The canvas keeps a transformation matrix and a clip, both saved and
 * restored by save()/restore(); every draw call renders through Java2D into the bitmap's pixels.
 */
public class Canvas implements ICanvas {
    private final ImageBitmap mBitmap;
    /**
     * Each transform call multiplies onto the right of this matrix, so the last call made is the
     * first applied to drawn coordinates.
     */
    private AffineTransform mMatrix = new AffineTransform();
    /**
     * In device coordinates; null means the whole bitmap.
     */
    private Area mClip;
    /**
     * Each entry holds a copy of the matrix and of the clip, or null. Because they are copies,
     * clipRect's in-place changes to mClip and later matrix calls leave saved states intact.
     */
    private final Deque<Object[]> mStack = new ArrayDeque<>();
    /**
     * Created on the first drawText call and reused after that.
     */
    private TextShaper mShaper;
    private boolean mDestroyed;

    public Canvas(ImageBitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("null bitmap");
        }
        mBitmap = bitmap;
    }

    private interface Op {
        void draw(Graphics2D g);
    }

    private void checkState() {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
    }

    /**
     * Copies the pixels into an image, lets op draw with the canvas state and copies them back.
     */
    private void render(Composite composite, boolean transformed, Op op) {
        checkState();
        // The whole read, draw and write cycle happens between lockBitmap and unlockBitmap, and
        // the outer finally releases the lock even if drawing throws.
        mBitmap.lockBitmap();
        try {
            mBitmap.checkDestroyed();
            int w = mBitmap.getWidth(), h = mBitmap.getHeight();
            // The premultiplied int format matches what UtilBitmap reads and writes, so the
            // raster's backing array is filled and read back directly, one int per pixel; a 4 by 3
            // bitmap gives 12 ints.
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
            int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
            UtilBitmap.readPremultiplied(mBitmap, px);
            Graphics2D g = img.createGraphics();
            try {
                // The clip is set while the transform is still the identity, so it is taken in
                // device coordinates, as mClip is stored.
                if (mClip != null) {
                    g.setClip(mClip);
                }
                // Only drawColor passes false, which fills the whole bitmap regardless of the
                // matrix, though still inside the clip.
                if (transformed) {
                    g.setTransform(mMatrix);
                }
                g.setComposite(composite);
                op.draw(g);
            } finally {
                g.dispose();
            }
            // If op throws, this line is skipped and the bitmap keeps its earlier pixels.
            UtilBitmap.writePremultiplied(mBitmap, px);
        } finally {
            mBitmap.unlockBitmap();
        }
    }

    /**
     * A paint's xfermode is used as the composite as it is and carries no alpha, which is why
     * drawImage bakes alpha into the pixels in that case. Otherwise the composite is source-over
     * with alpha/255, so alpha 128 gives an opacity of about 0.502.
     */
    private static Composite composite(Paint p, int alpha) {
        if (p != null && p.getXfermode() != null) {
            return p.getXfermode();
        }
        return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 255f);
    }

    /**
     * Scales every component of a premultiplied pixel by alpha / 255.
     */
    private static int scaleAlpha(int pixel, int alpha) {
        // The unsigned shift keeps alpha at 128 or above from turning negative. Adding 127 before
        // dividing rounds to the nearest value: component 200 at alpha 128 gives (25600 + 127) /
        // 255 = 100.
        int a = ((pixel >>> 24) * alpha + 127) / 255;
        int r = (((pixel >> 16) & 0xff) * alpha + 127) / 255;
        int gr = (((pixel >> 8) & 0xff) * alpha + 127) / 255;
        int b = ((pixel & 0xff) * alpha + 127) / 255;
        return (a << 24) | (r << 16) | (gr << 8) | b;
    }

    private static void hints(Graphics2D g, Paint p) {
        // A null paint turns antialiasing off and uses nearest-neighbour interpolation.
        boolean aa = p != null && p.isAntiAlias();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                aa ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        boolean filter = p != null && p.isFilterBitmap();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                filter ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    private static java.awt.Paint fill(Paint p) {
        // A shader takes precedence over the color, and then the color filter is not used.
        if (p.getShader() != null) {
            return p.getShader().getAwtPaint();
        }
        // The color filter is applied once to the paint color, not per pixel. The true flag keeps
        // the color's alpha byte.
        int color = p.getColorFilter() != null ? p.getColorFilter().filter(p.getColor()) : p.getColor();
        return new Color(color, true);
    }

    /**
     * Joins other than ROUND and BEVEL become miter joins, and caps are always butt. The miter
     * limit is raised to at least 1 because BasicStroke rejects smaller limits.
     */
    private static BasicStroke stroke(Paint p) {
        int join;
        switch (p.getStrokeJoin()) {
            case ROUND:
                join = BasicStroke.JOIN_ROUND;
                break;
            case BEVEL:
                join = BasicStroke.JOIN_BEVEL;
                break;
            default:
                join = BasicStroke.JOIN_MITER;
        }
        // width 0 is a hairline of one pixel
        return new BasicStroke(p.getStrokeWidth() > 0 ? p.getStrokeWidth() : 1f, BasicStroke.CAP_BUTT, join,
                Math.max(1f, p.getStrokeMiter()));
    }

    private void drawShape(Shape shape, IPaint ipaint, boolean forceStroke) {
        Paint p = (Paint) ipaint;
        render(composite(p, 255), true, g -> {
            hints(g, p);
            g.setPaint(fill(p));
            // drawLine forces stroking because a line has no area to fill. A style that is neither
            // FILL nor STROKE both fills and strokes.
            Paint.Style style = forceStroke ? Paint.Style.STROKE : p.getStyle();
            if (style != Paint.Style.STROKE) {
                g.fill(shape);
            }
            if (style != Paint.Style.FILL) {
                g.setStroke(stroke(p));
                g.draw(shape);
            }
        });
    }

    @Override
    public IGraphics getGraphics() {
        return SkiaGraphics.getInstance();
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public int save() {
        checkState();
        // Returns the depth after the push, so the first save() returns 1.
        mStack.push(new Object[]{new AffineTransform(mMatrix), mClip == null ? null : new Area(mClip)});
        return mStack.size();
    }

    /**
     * Draw calls write the bitmap's pixels at once, so nothing is pending; only checks the canvas.
     */
    public void flush() {
        checkState();
    }

    @Override
    public void restore() {
        checkState();
        // Each restore() needs an earlier save(); an unmatched call throws and leaves the state
        // alone.
        if (mStack.isEmpty()) {
            throw new IllegalStateException("restore without save");
        }
        Object[] state = mStack.pop();
        mMatrix = (AffineTransform) state[0];
        mClip = (Area) state[1];
    }

    @Override
    public void rotate(float degrees) {
        mMatrix.rotate(Math.toRadians(degrees));
    }

    @Override
    public void rotate(float degrees, float px, float py) {
        mMatrix.rotate(Math.toRadians(degrees), px, py);
    }

    @Override
    public void scale(float sx, float sy) {
        mMatrix.scale(sx, sy);
    }

    @Override
    public void scale(float sx, float sy, float px, float py) {
        // Scaling about a pivot: the point (px, py) stays fixed. Scaling by 2 about (10, 10) maps
        // (11, 10) to (12, 10).
        mMatrix.translate(px, py);
        mMatrix.scale(sx, sy);
        mMatrix.translate(-px, -py);
    }

    @Override
    public void translate(float dx, float dy) {
        mMatrix.translate(dx, dy);
    }

    @Override
    public void concat(IMatrix matrix) {
        mMatrix.concatenate(new Matrix(matrix).toAffineTransform());
    }

    @Override
    public void setMatrix(IMatrix matrix) {
        mMatrix = matrix == null ? new AffineTransform() : new Matrix(matrix).toAffineTransform();
    }

    @Override
    public IMatrix getMatrix() {
        double[] m = new double[6];
        mMatrix.getMatrix(m);
        // AffineTransform lists its values column by column (m00, m10, m01, m11, m02, m12), so
        // they are reordered here into a row-major 3 by 3 matrix whose last row is 0, 0, 1.
        return new Matrix(new float[]{(float) m[0], (float) m[2], (float) m[4], (float) m[1], (float) m[3], (float) m[5], 0, 0, 1});
    }

    @Override
    public void clipRect(float left, float top, float right, float bottom) {
        clipRect(left, top, right, bottom, IRegion.Op.INTERSECT);
    }

    @Override
    public void clipRect(RectF rect) {
        clipRect(rect.left, rect.top, rect.right, rect.bottom, IRegion.Op.INTERSECT);
    }

    @Override
    public void clipRect(float left, float top, float right, float bottom, IRegion.Op op) {
        checkState();
        // The rectangle goes through the current matrix, so the clip is kept in device
        // coordinates. Under a rotation it becomes a non-rectangular area.
        Area shape = new Area(mMatrix.createTransformedShape(new Rectangle2D.Float(left, top, right - left, bottom - top)));
        // With no clip yet, the operation starts from the full bitmap. An existing Area is changed
        // in place.
        Area clip = mClip != null ? mClip : new Area(new Rectangle2D.Float(0, 0, mBitmap.getWidth(), mBitmap.getHeight()));
        // A null op counts as INTERSECT. REVERSE_DIFFERENCE keeps the part of the new rectangle
        // outside the old clip.
        switch (op == null ? IRegion.Op.INTERSECT : op) {
            case DIFFERENCE:
                clip.subtract(shape);
                break;
            case REPLACE:
                clip = shape;
                break;
            case REVERSE_DIFFERENCE:
                shape.subtract(clip);
                clip = shape;
                break;
            case UNION:
                clip.add(shape);
                break;
            case XOR:
                clip.exclusiveOr(shape);
                break;
            default:
                clip.intersect(shape);
        }
        mClip = clip;
    }

    @Override
    public void drawPath(IPath path, IPaint paint) {
        drawShape(((Path) path).mPath, paint, false);
    }

    @Override
    public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, IPaint paint) {
        // RoundRectangle2D takes the arc width and height, which are diameters, so the radii are
        // doubled.
        drawShape(new RoundRectangle2D.Float(left, top, right - left, bottom - top, rx * 2, ry * 2), paint, false);
    }

    @Override
    public void drawRoundRect(RectF rect, float rx, float ry, IPaint paint) {
        drawRoundRect(rect.left, rect.top, rect.right, rect.bottom, rx, ry, paint);
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, IPaint paint) {
        drawShape(new Rectangle2D.Float(left, top, right - left, bottom - top), paint, false);
    }

    @Override
    public void drawRect(RectF rect, IPaint paint) {
        drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
    }

    @Override
    public void drawRect(Rect rect, IPaint paint) {
        drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
    }

    /**
     * Angles are in degrees, clockwise from the positive x axis as the y axis points down.
     */
    @Override
    public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, IPaint paint) {
        // Arc2D counts angles counter-clockwise, so both angles are negated. A start of 0 with a
        // sweep of 90 runs from the right edge down to the bottom.
        drawShape(new Arc2D.Float(oval.left, oval.top, oval.width(), oval.height(), -startAngle, -sweepAngle,
                useCenter ? Arc2D.PIE : Arc2D.OPEN), paint, false);
    }

    @Override
    public void drawColor(int color) {
        drawColor(color, IXfermode.Mode.SRC_OVER);
    }

    @Override
    public void drawColor(int color, IXfermode.Mode mode) {
        render(new Xfermode(mode), false, g -> {
            g.setColor(new Color(color, true));
            g.fillRect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        });
    }

    @Override
    public void drawText(String text, float x, float y, IPaint paint) {
        // The shaper is created lazily.
        if (mShaper == null) {
            mShaper = new TextShaper();
        }
        mShaper.drawText(this, text, x, y, (Paint) paint);
    }

    /**
     * Draws each code point at its own x,y position pair.
     */
    public void drawPosTextUTF32(int[] codePoints, float[] pos, int count, Paint paint) {
        render(composite(paint, 255), true, g -> {
            hints(g, paint);
            g.setPaint(fill(paint));
            g.setFont(paint.getFont());
            for (int i = 0; i < count; i++) {
                // Character.toChars gives a surrogate pair for code points above the basic plane,
                // so each one is drawn as a single glyph string.
                String s = new String(Character.toChars(codePoints[i]));
                // Positions are interleaved: code point i is drawn at pos[2i], pos[2i+1]. count
                // must fit both arrays.
                g.drawString(s, pos[i * 2], pos[i * 2 + 1]);
                if (paint.isUnderlineText()) {
                    float w = (float) g.getFontMetrics().getStringBounds(s, g).getWidth();
                    // The underline starts textSize/9 below the baseline and is textSize/18 thick,
                    // but at least 1. At size 18 that is 2 below and 1 thick.
                    float uy = pos[i * 2 + 1] + paint.getTextSize() / 9f;
                    g.fill(new Rectangle2D.Float(pos[i * 2], uy, w, Math.max(1, paint.getTextSize() / 18f)));
                }
            }
        });
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, IPaint paint) {
        drawShape(new Line2D.Float(startX, startY, stopX, stopY), paint, true);
    }

    @Override
    public void drawBitmap(IBitmap bitmap, float left, float top, IPaint paint) {
        drawImage(bitmap, AffineTransform.getTranslateInstance(left, top), null, (Paint) paint);
    }

    @Override
    public void drawBitmap(IBitmap bitmap, IMatrix m, IPaint paint) {
        drawImage(bitmap, new Matrix(m).toAffineTransform(), null, (Paint) paint);
    }

    @Override
    public void drawBitmap(IBitmap bitmap, Rect src, Rect dst, IPaint paint) {
        drawBitmap(bitmap, src, new RectF(dst.left, dst.top, dst.right, dst.bottom), paint);
    }

    /**
     * A null src takes the whole bitmap.
     */
    @Override
    public void drawBitmap(IBitmap bitmap, Rect src, RectF dst, IPaint paint) {
        Rect s = src != null ? src : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // An empty source rectangle draws nothing, which also avoids dividing by zero in the scale
        // below.
        if (s.width() <= 0 || s.height() <= 0) {
            return;
        }
        // Maps the source rectangle onto dst: from src (10, 10, 20, 20) to dst (0, 0, 40, 40) the
        // scale is 4, so (10, 10) lands on (0, 0) and (20, 20) on (40, 40).
        AffineTransform t = new AffineTransform();
        t.translate(dst.left, dst.top);
        t.scale(dst.width() / s.width(), dst.height() / s.height());
        t.translate(-s.left, -s.top);
        // The dst rectangle becomes a clip, so pixels of the bitmap outside src do not show.
        drawImage(bitmap, t, new Rectangle2D.Float(dst.left, dst.top, dst.width(), dst.height()), (Paint) paint);
    }

    /**
     * @param dstClip in canvas coordinates, or null
     */
    private void drawImage(IBitmap bitmap, AffineTransform t, Shape dstClip, Paint paint) {
        BufferedImage src = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
        int[] px = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();
        // The source is read under its own lock, and that lock is released before render() locks
        // the target bitmap.
        bitmap.lockBitmap();
        try {
            bitmap.checkDestroyed();
            UtilBitmap.readPremultiplied(bitmap, px);
        } finally {
            bitmap.unlockBitmap();
        }
        if (paint != null && paint.getColorFilter() != null) {
            // The color filter works on unpremultiplied colors, so each pixel is unpremultiplied,
            // filtered and premultiplied again.
            for (int i = 0; i < px.length; i++) {
                px[i] = UtilBitmap.premultiply(paint.getColorFilter().filter(UtilBitmap.unpremultiply(px[i])));
            }
        }
        int alpha = paint == null ? 255 : paint.getAlpha();
        // An xfermode composite ignores paint alpha, so alpha is multiplied into the pixels here.
        // Without an xfermode, the source-over composite applies it instead. A null paint gives
        // 255, so getXfermode() is only reached on a non-null paint.
        if (alpha < 255 && paint.getXfermode() != null) {
            for (int i = 0; i < px.length; i++) {
                px[i] = scaleAlpha(px[i], alpha);
            }
        }
        render(composite(paint, alpha), true, g -> {
            hints(g, paint);
            if (dstClip != null) {
                // g.clip() is applied after the matrix is set, so the canvas-coordinate rectangle
                // is transformed along with the image and intersected with the existing clip.
                g.clip(dstClip);
            }
            g.drawImage(src, t, null);
        });
    }
}
