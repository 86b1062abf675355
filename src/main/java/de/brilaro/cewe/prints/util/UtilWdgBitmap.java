package de.brilaro.cewe.prints.util;

import android.media.ExifInterface;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;

import de.brilaro.core.math.Vec2f;

import java.io.File;
import java.io.IOException;

import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Bitmap helpers for the print production.
 */
class UtilWdgBitmap {

    /** The descriptive tags a print file takes over from its photo. */
    private static final String[] TAGS = {ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_ARTIST, ExifInterface.TAG_COPYRIGHT,
            ExifInterface.TAG_IMAGE_DESCRIPTION, ExifInterface.TAG_USER_COMMENT};

    private UtilWdgBitmap() {
    }

    static Vec2f getSize(IBitmap bitmap) {
        return new Vec2f(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * A new bitmap of the given size with src drawn into it through the matrix.
     */
    static IBitmap createTransformedBitmap(Vec2f size, IMatrix matrix, IBitmap src) {
        IGraphics graphics = src.getGraphics();
        IBitmap dst = graphics.createBitmap(Math.max(1, Math.round(size.x)), Math.max(1, Math.round(size.y)));
        ICanvas canvas = graphics.createCanvas(dst);
        IPaint paint = graphics.createPaint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(src, matrix, paint);
        return dst;
    }

    /**
     * Copies the descriptive EXIF tags of the photo to the image file; the file's pixels are already
     * upright, so its orientation is set to normal. A photo without readable EXIF leaves the file as is.
     */
    static void transferMetaData(DataSourcePool pool, Id resource, File file) throws IOException {
        Optional<DataSource> source = pool.getDataSource(resource);
        if (!source.isPresent()) {
            return;
        }
        Result<ExifInterface, DSErr> exif = DS.read(source.get(), resource, in -> Result.ok(new ExifInterface(in)));
        if (!exif.isOk()) {
            return;
        }
        ExifInterface target = new ExifInterface(file.getAbsolutePath());
        for (String tag : TAGS) {
            String value = exif.get().getAttribute(tag);
            if (value != null) {
                target.setAttribute(tag, value);
            }
        }
        target.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_NORMAL));
        target.saveAttributes();
    }
}
