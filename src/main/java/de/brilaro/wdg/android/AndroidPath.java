/*
 * Wraps an Android Path so portable code can build outlines from absolute moves, lines, cubic
 * curves and relative lines, each forwarded unchanged to the platform path.
 */
package de.brilaro.wdg.android;

import android.graphics.Path;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPath;

public class AndroidPath implements IPath
{
    Path mDelegate;

    private AndroidPath(Path path)
    {
        mDelegate = path;
    }

    /**
     * The only way to construct one, and each instance starts with a fresh empty Path.
     */
    public static AndroidPath create()
    {
        return new AndroidPath(new Path());
    }

    public Path getDelegate()
    {
        return mDelegate;
    }

    @Override
    public void moveTo(float x, float y)
    {
        mDelegate.moveTo(x, y);
    }

    @Override
    public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3)
    {
        mDelegate.cubicTo(x1, y1, x2, y2, x3, y3);
    }

    @Override
    public void lineTo(float x, float y)
    {
        mDelegate.lineTo(x, y);
    }

    @Override
    public void rLineTo(float dx, float dy)
    {
        // dx and dy are offsets from the end of the previous segment; a path with no contour yet
        // starts from the origin.
        mDelegate.rLineTo(dx, dy);
    }

    @Override
    public IGraphics getGraphics()
    {
        return AndroidGraphics.getInstance();
    }
}
