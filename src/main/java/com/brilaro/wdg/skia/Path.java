/*
 * Wraps an AWT Path2D.Float that receives lines and cubic curves. The segment methods start a
 * subpath at 0,0 when there is no current point, because Path2D rejects a segment without one.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPath;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * A path of lines and cubic curves, drawn by the skia canvas.
 */
public class Path implements IPath {
    /**
     * Package visible, so other classes in the package can read the geometry directly.
     */
    final Path2D.Float mPath = new Path2D.Float();

    @Override
    public void moveTo(float x, float y) {
        mPath.moveTo(x, y);
    }

    /**
     * Without a previous point the line starts at 0,0.
     */
    @Override
    public void lineTo(float x, float y) {
        if (mPath.getCurrentPoint() == null) {
            mPath.moveTo(0, 0);
        }
        mPath.lineTo(x, y);
    }

    @Override
    public void rLineTo(float dx, float dy) {
        Point2D p = mPath.getCurrentPoint();
        if (p == null) {
            p = new Point2D.Float();
            // The relative line then starts from the origin, so rLineTo(3, 4) on an empty path
            // draws from 0,0 to 3,4.
            mPath.moveTo(0, 0);
        }
        mPath.lineTo(p.getX() + dx, p.getY() + dy);
    }

    @Override
    public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        if (mPath.getCurrentPoint() == null) {
            mPath.moveTo(0, 0);
        }
        mPath.curveTo(x1, y1, x2, y2, x3, y3);
    }

    public void close() {
        mPath.closePath();
    }

    @Override
    public IGraphics getGraphics() {
        return SkiaGraphics.getInstance();
    }
}
