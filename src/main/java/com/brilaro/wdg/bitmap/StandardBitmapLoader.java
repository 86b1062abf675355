package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import std.Result;
import std.datasource.DSHandle;
import std.datasource.abstractions.dao.Id;

/**
 * Decodes images upright at the asked scale.
 */
public final class StandardBitmapLoader implements BitmapLookAndFeel.BitmapLoader {
    /**
     * A failure is a failure.
     */
    public static final StandardBitmapLoader EXACT = new StandardBitmapLoader(false);
    /**
     * A failure is reported as sloppy, so that a caller may keep what it shows.
     */
    public static final StandardBitmapLoader SLOPPY = new StandardBitmapLoader(true);

    private final boolean mSloppy;

    private StandardBitmapLoader(boolean sloppy) {
        mSloppy = sloppy;
    }

    @Override
    public Result<IBitmap, DecErr> load(IGraphics graphics, DSHandle source, Id id, Scale scale) {
        return UtilBitmap.decodeBitmap(graphics, source, id, scale);
    }

    @Override
    public boolean isSloppy() {
        return mSloppy;
    }
}
