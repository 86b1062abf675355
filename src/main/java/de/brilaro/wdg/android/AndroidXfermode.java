/*
 * Turns portable blend modes into Android PorterDuff transfer modes and wraps the result as an
 * IXfermode. createFromMode first maps the portable Mode to a PorterDuff.Mode, then
 * createPorterDuff builds the PorterDuffXfermode, which AndroidPaint later unwraps with
 * getDelegate.
 */
package de.brilaro.wdg.android;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IXfermode;

public class AndroidXfermode implements IXfermode
{
    /**
     * Any Xfermode can be held, not only a PorterDuff one, when built through the public
     * constructor.
     */
    private Xfermode mXfermode;

    public AndroidXfermode(Xfermode mode)
    {
        mXfermode = mode;
    }

    public static AndroidXfermode createFromMode(IXfermode.Mode mode)
    {
        return createPorterDuff(getPorterDuffMode(mode));

    }

    /**
     * Names map one to one, except PLUS, which becomes Android's ADD. A portable mode not listed
     * reaches default and throws a RuntimeException naming it, so any mode added later fails here
     * until it is mapped.
     */
    public static PorterDuff.Mode getPorterDuffMode(IXfermode.Mode mode)
    {
        switch (mode)
        {
            case CLEAR:
                return PorterDuff.Mode.CLEAR;
            case DARKEN:
                return PorterDuff.Mode.DARKEN;
            case DST:
                return PorterDuff.Mode.DST;
            case DST_ATOP:
                return PorterDuff.Mode.DST_ATOP;
            case DST_IN:
                return PorterDuff.Mode.DST_IN;
            case DST_OUT:
                return PorterDuff.Mode.DST_OUT;
            case DST_OVER:
                return PorterDuff.Mode.DST_OVER;
            case LIGHTEN:
                return PorterDuff.Mode.LIGHTEN;
            case MULTIPLY:
                return PorterDuff.Mode.MULTIPLY;
            case OVERLAY:
                return PorterDuff.Mode.OVERLAY;
            case PLUS:
                return PorterDuff.Mode.ADD;
            case SCREEN:
                return PorterDuff.Mode.SCREEN;
            case SRC:
                return PorterDuff.Mode.SRC;
            case SRC_ATOP:
                return PorterDuff.Mode.SRC_ATOP;
            case SRC_IN:
                return PorterDuff.Mode.SRC_IN;
            case SRC_OUT:
                return PorterDuff.Mode.SRC_OUT;
            case SRC_OVER:
                return PorterDuff.Mode.SRC_OVER;
            case XOR:
                return PorterDuff.Mode.XOR;
            default:
                throw new RuntimeException("Android does not support " + mode);

        }
    }

    public static AndroidXfermode createPorterDuff(PorterDuff.Mode mode)
    {
        return new AndroidXfermode(new PorterDuffXfermode(mode));
    }

    public Xfermode getDelegate()
    {
        return mXfermode;
    }

    @Override
    public IGraphics getGraphics()
    {
        return AndroidGraphics.getInstance();
    }

    /**
     * Nothing is released: destroy is empty and this always reports false.
     */
    @Override
    public boolean isDestroyed()
    {
        return false;
    }

    @Override
    public void destroy()
    {

    }

}
