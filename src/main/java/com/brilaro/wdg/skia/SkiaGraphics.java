/*
 * Serves as the single IGraphics entry point of this backend: it hands out bitmaps, paints, paths,
 * matrices, canvases and shaders, and routes decoding to ImageDecoder and encoding to ImageEncoder
 * or CodecWDYR. The constructor builds the readable and writeable format lists once from
 * ImageFormat's read and write flags. Encoding checks a requested format against the writeable
 * list before converting it. Gradient shaders are built as AWT gradient paints through Shader's
 * helpers.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IColorMatrixColorFilter;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.codec.CodecWDYR;

import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The graphics backend of the native renderer: ImageBitmaps, decoding through ImageDecoder,
 * encoding through ImageEncoder and drawing through the skia Canvas.
 */
public final class SkiaGraphics implements IGraphics {
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final SkiaGraphics sInstance = new SkiaGraphics();

    private final List<IImageFormat> mReadable;
    private final List<IImageFormat> mWriteable;
    private final FontManager mFontManager = new SkiaFontManager();
    /**
     * Volatile so that a change made on one thread is seen by other threads reading logDestroy
     * without locking.
     */
    private volatile boolean mLogDestroy;

    private SkiaGraphics() {
        List<IImageFormat> readable = new ArrayList<>();
        List<IImageFormat> writeable = new ArrayList<>();
        for (ImageFormat f : ImageFormat.values()) {
            // Each ImageFormat name must also exist in IImageFormat, or valueOf throws while the
            // singleton is being built.
            IImageFormat format = IImageFormat.valueOf(f.name());
            if (f.canRead()) {
                readable.add(format);
            }
            if (f.canWrite()) {
                writeable.add(format);
            }
        }
        // These are read-only views, so callers of the getters cannot change which formats
        // toImageFormat accepts.
        mReadable = Collections.unmodifiableList(readable);
        mWriteable = Collections.unmodifiableList(writeable);
    }

    public static SkiaGraphics getInstance() {
        return sInstance;
    }

    /**
     * Whether destroying bitmaps is logged.
     */
    public boolean logDestroy() {
        return mLogDestroy;
    }

    public void setLogDestroy(boolean logDestroy) {
        mLogDestroy = logDestroy;
    }

    @Override
    public List<IImageFormat> getReadableImageFormats() {
        return mReadable;
    }

    @Override
    public List<IImageFormat> getWriteableImageFormats() {
        return mWriteable;
    }

    @Override
    public ImageBitmap createBitmap(int width, int height) {
        return ImageBitmap.createBitmap(width, height);
    }

    @Override
    public ImageBitmap createBitmap(int width, int height, PixelFormat format) {
        return ImageBitmap.createBitmap(width, height, format);
    }

    @Override
    public ImageBitmap decodeFile(File file, ImageDecoderOptions options) throws DecodingException {
        return ImageDecoder.decodeFile(file, options);
    }

    @Override
    public ImageBitmap decodeFile(File f) throws DecodingException {
        return ImageDecoder.decodeFile(f);
    }

    @Override
    public ImageBitmap decodeStream(InputStream is, ImageDecoderOptions options) throws DecodingException {
        return ImageDecoder.decodeStream(is, options);
    }

    @Override
    public ImageBitmap decodeStream(InputStream in) {
        return ImageDecoder.decodeStream(in);
    }

    /**
     * WDYR goes through its own codec; other formats need an ImageBitmap, others are copied into
     * one first.
     */
    @Override
    public void encodeStream(IBitmap bitmap, OutputStream out, IImageFormat format, int quality) throws EncodingException {
        // WDYR is handled before toImageFormat, so it encodes even though the writeable list is
        // never consulted for it.
        if (format == IImageFormat.WDYR) {
            new CodecWDYR().encode(bitmap, out, quality);
            return;
        }
        ImageFormat f = toImageFormat(format);
        if (bitmap instanceof ImageBitmap) {
            ImageEncoder.encodeStream((ImageBitmap) bitmap, out, f, quality);
        } else {
            // UtilBitmap.copy goes through this graphics, so the result is cast to ImageBitmap;
            // the finally block destroys the copy even when encoding throws.
            ImageBitmap copy = (ImageBitmap) UtilBitmap.copy(this, bitmap);
            try {
                ImageEncoder.encodeStream(copy, out, f, quality);
            } finally {
                copy.destroy();
            }
        }
    }

    @Override
    public void encodeFile(IBitmap bitmap, File out, IImageFormat format, int quality) throws EncodingException {
        // The stream is closed after encoding; IOExceptions from opening, writing or closing the
        // file are rethrown as EncodingException naming the file.
        try (FileOutputStream fout = new FileOutputStream(out)) {
            encodeStream(bitmap, fout, format, quality);
        } catch (IOException e) {
            throw new EncodingException("failed to encode to " + out, e);
        }
    }

    private ImageFormat toImageFormat(IImageFormat format) {
        // Null and non-writeable formats fail here before any bytes are written; the name lookup
        // relies on both enums sharing constant names.
        if (format == null || !mWriteable.contains(format)) {
            throw new EncodingException("unsupported format " + format);
        }
        return ImageFormat.valueOf(format.name());
    }

    @Override
    public IXfermode createXfermode(IXfermode.Mode mode) {
        return new Xfermode(mode);
    }

    @Override
    public IPaint createPaint() {
        return new Paint();
    }

    @Override
    public IPath createPath() {
        return new Path();
    }

    @Override
    public IMatrix createMatrix() {
        return new Matrix();
    }

    @Override
    public IColorMatrixColorFilter createColorMatrixColorFilter(float[] matrix) {
        return new ColorMatrixColorFilter(matrix);
    }

    @Override
    public ICanvas createCanvas(IBitmap canvasBitmap) {
        // Only ImageBitmap instances are accepted; any other IBitmap fails with a
        // ClassCastException.
        return new Canvas((ImageBitmap) canvasBitmap);
    }

    @Override
    public FontManager getFontManager() {
        return mFontManager;
    }

    @Override
    public IShader createLinearGradient(float x0, float y0, float x1, float y1, int color0, int color1,
                                        IShader.TileMode tileMode) {
        // Two colors with null positions become the stops 0 and 1 through Shader.fractions.
        return createLinearGradient(x0, y0, x1, y1, new int[]{color0, color1}, null, tileMode);
    }

    @Override
    public IShader createRadialGradient(float centerX, float centerY, float radius, int centerColor, int edgeColor,
                                        IShader.TileMode tileMode) {
        return createRadialGradient(centerX, centerY, radius, new int[]{centerColor, edgeColor}, null, tileMode);
    }

    @Override
    public IShader createLinearGradient(float x0, float y0, float x1, float y1, int[] colors, float[] positions,
                                        IShader.TileMode tileMode) {
        // Colors and positions must have equal lengths and at least two colors, because AWT's
        // LinearGradientPaint rejects other input.
        return new Shader(new LinearGradientPaint(x0, y0, x1, y1, Shader.fractions(positions, colors.length),
                Shader.colors(colors), Shader.cycle(tileMode)));
    }

    @Override
    public IShader createRadialGradient(float centerX, float centerY, float radius, int[] colors, float[] positions,
                                        IShader.TileMode tileMode) {
        // The same stop rules apply as for the linear form; the gradient runs from the center out
        // to radius, which must be positive for RadialGradientPaint.
        return new Shader(new RadialGradientPaint(centerX, centerY, radius, Shader.fractions(positions, colors.length),
                Shader.colors(colors), Shader.cycle(tileMode)));
    }

    /**
     * The bitmap's pixels are copied now; the shader repeats them on both axes.
     */
    @Override
    public IShader createBitmapShader(IBitmap bmp, IShader.TileMode tileX, IShader.TileMode tileY) {
        // TYPE_INT_ARGB_PRE stores one premultiplied int per pixel, which matches what
        // readPremultiplied writes into the raster's backing array of width times height ints.
        BufferedImage img = new BufferedImage(bmp.getWidth(), bmp.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
        // The bitmap stays locked only while its pixels are read; the finally block unlocks it
        // even if the read fails.
        bmp.lockBitmap();
        try {
            UtilBitmap.readPremultiplied(bmp, ((DataBufferInt) img.getRaster().getDataBuffer()).getData());
        } finally {
            bmp.unlockBitmap();
        }
        // The anchor rectangle is the bitmap's own size at the origin, so one texture tile covers
        // exactly one copy of the bitmap in user space.
        return new Shader(new TexturePaint(img, new Rectangle2D.Float(0, 0, bmp.getWidth(), bmp.getHeight())));
    }

    /**
     * Imports a TrueType stream as a Typeface and registers it through FontManager.addTypeface;
     * read failures surface as DecodingException.
     */
    private static final class SkiaFontManager extends FontManager {
        @Override
        public ITypeface importTypeface(InputStream ttfFile, String family, FontStyle style) throws DecodingException {
            try {
                Typeface t = Typeface.createFromStream(ttfFile, family, style);
                return addTypeface(t, t);
            } catch (IOException e) {
                throw new DecodingException(e);
            }
        }
    }
}
