/*
 * Turns Android raw image resources into bitmaps. getBitmapDimensions reads only the image header
 * through the Skia decoder. decodeBitmap first tries a PNG copy in the VFS cache, keyed by
 * resource id, orientation, scale, locale and app version. On a miss it decodes the raw resource,
 * returns the result and writes a copy to the cache on a new thread. Graphics-library failures
 * that Interrupt.isInterrupt recognises become InterruptedException, and other failures are
 * wrapped in RuntimeException.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.cewefotowelt.GlobalConfig;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;

public class ResourceBitmapLoader
{
    /**
     * Opens the raw resources and supplies the current locale that goes into the cache key.
     */
    Context mContext;

    public ResourceBitmapLoader(Context context)
    {
        mContext = context;
    }

    /**
     * Decodes only the ImageInfo of the resource, not its pixels, and returns the size that
     * ImageInfo.getRotatedSize reports.
     */
    public Dimension getBitmapDimensions(int imageResourceId) throws InterruptedException
    {
        InputStream is = null;

        try
        {
            is = mContext.getResources().openRawResource(imageResourceId);
            std.Result<ImageInfo, Throwable> info = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), is);
            return info.get().getRotatedSize();
        } catch (Throwable e)
        {
            // Interruptions surface as checked InterruptedException so callers can tell
            // cancellation apart from decode errors.
            if (Interrupt.isInterrupt(e))
                throw new InterruptedException();

            throw new RuntimeException(e);
        } finally
        {
            // A failed close is only printed, so it cannot replace the returned size or the
            // exception already being thrown.
            if (is != null)
                try
                {
                    is.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
    }

    /**
     * The caller's configuration only affects the cache key, through its orientation; decoding
     * itself does not use it.
     */
    public Bitmap decodeBitmap(Configuration configuration, int imageResourceId, @Nullable Scale scale) throws
                                                                                                        InterruptedException
    {
        // For resource id 42, orientation 1 and a null scale, the id part is "42_1_null", because
        // String.valueOf(null) yields "null". The locale comes from the context's own
        // configuration, not from the parameter, so changing language or app version selects a
        // different cache entry.
        Path path = DataSourceCache.getCachePath(Id.create("internalResources", String.format("%d_%d_%s", imageResourceId, configuration.orientation, String.valueOf(scale))),
                "image" + mContext.getResources().getConfiguration().locale.toString() + GlobalConfig
                        .getCEWE_VERSION_NAME());
        std.datasource.abstractions.dao.Id id =
                std.datasource.abstractions.dao.Id.create(VFS.getCache().getId(), path);
        InputStream is = null;
        // Held until the outer finally, on the cache-hit return as well. The writer thread below
        // calls lockId on the same id, and every lock is paired with unlockId in a finally block.
        DataSourceCache.lockId(id);
        try
        {
            // use the cached copy if one was written before
            Result result = DS.read(VFS.getCache(), DataSourceCache.getCachePath(id), inputStream -> {
                try
                {
                    // Any decode failure becomes an Err, so an unreadable cache entry falls
                    // through to decoding the resource.
                    return Result.ok(AndroidGraphics.getInstance().decodeStream(inputStream));
                } catch (Throwable e)
                {
                    return Result.err(DSErr.auto(e));
                }
            });

            if (result.isOk())
            {
                return ((AndroidBitmap) result.get()).unwrap();
            }

            try
            {
                is = mContext.getResources().openRawResource(imageResourceId);

                ImageDecoderOptions imageDecoderOptions = new ImageDecoderOptions();
                // With a null scale the options stay at their defaults.
                if (scale != null)
                    imageDecoderOptions.setScale(scale);
                std.Result<IBitmap, Throwable> deviceBmpResult = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), is,
                                                                                         imageDecoderOptions);
                AndroidBitmap bitmap = (AndroidBitmap) deviceBmpResult.get();
                // The background thread encodes copy, while bitmap itself is unwrapped and
                // returned to the caller.
                IBitmap copy = UtilBitmap.copy(bitmap);

                // write the decoded bitmap to the cache in the background
                new Thread(() -> {
                    try
                    {
                        DataSourceCache.lockId(id);
                    } catch (InterruptedException e)
                    {
                        // If it is interrupted while waiting for the lock, the thread ends without
                        // writing.
                        return;
                    }
                    try
                    {
                        DS.write(VFS.getCache(), DataSourceCache.getCachePath(id), outputStream -> {
                            try
                            {
                                // Stored as PNG with quality 90. Encode failures are only printed,
                                // and the lambda still returns Result.none().
                                copy.getGraphics().encodeStream(copy, outputStream, IGraphics.IImageFormat.PNG, 90);
                            } catch (Throwable e)
                            {
                                e.printStackTrace();
                            }
                            return std.Result.none();
                        });
                    } finally
                    {
                        DataSourceCache.unlockId(id);
                    }
                }).start();

                return bitmap.unwrap();
            } catch (Throwable e)
            {
                // OutOfMemoryError is rethrown unwrapped so callers can still catch it by its
                // type.
                if (e instanceof OutOfMemoryError)
                {
                    throw (OutOfMemoryError) e;
                }
                if (Interrupt.isInterrupt(e))
                    throw new InterruptedException();

                throw new RuntimeException(e);
            } finally
            {
                if (is != null)
                    try
                    {
                        is.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
            }
        } finally
        {
            DataSourceCache.unlockId(id);
        }
    }
}
