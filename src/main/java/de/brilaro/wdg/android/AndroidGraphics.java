/*
 * Binds the library's platform-neutral graphics interfaces to Android. A single shared instance
 * hands out Android-backed matrices, paints, canvases, paths, shaders, transfer modes and color
 * filters, and it routes image decoding and encoding. Decoding goes one of two ways. It can go
 * straight through BitmapFactory into a bitmap borrowed from the default pool. When the options
 * ask for auto-rotation, an ICC profile or scaling, it goes through the Skia graphics object
 * instead, and that result is converted to an AndroidBitmap by wrapImage. Encoding uses the WDYR
 * codec directly and hands other formats to Bitmap.compress, while an inner font manager imports
 * fonts by spooling them to a temporary file in a settable folder.
 */
package de.brilaro.wdg.android;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.Dimension;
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
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.codec.CodecWDYR;
import com.brilaro.wdg.skia.SkiaGraphics;
import com.brilaro.wdg.skia.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * This class provides access to decoding/encoding functions of images and bitmaps and
 * may create instances of many platform related classes.
 */
public class AndroidGraphics implements IGraphics {
    /**
     * Created eagerly and returned by getInstance; the private constructor keeps it the only
     * instance.
     */
    private static final AndroidGraphics sGraphics = new AndroidGraphics();
    /**
     * Folder where the font manager writes font streams so Typeface.createFromFile can read them.
     * It defaults to the public Downloads directory, and provideAsFile creates it on demand.
     */
    private File mTmpFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    /**
     * One manager per graphics instance, so every caller of getFontManager gets the same object.
     */
    private final AndroidFontManager mFontManager = new AndroidFontManager();

    private AndroidGraphics() {
    }

    @Override
    public FontManager getFontManager() {
        return mFontManager;
    }

    /**
     * Use an external storage location like /sdcard/Download or similar.
     *
     * @param file a folder
     */
    public void setTemporaryFolder(File file) {
        // Takes effect for later font imports; provideAsFile calls mkdirs on the folder before
        // each use.
        mTmpFolder = file;
    }

    /**
     * Returns the singleton, default binding of this platform related implementations.
     *
     * @return a binding instance.
     */
    public static AndroidGraphics getInstance() {
        return sGraphics;
    }

    /**
     * Creates only bitmaps which match to the supported {@link com.brilaro.wdg.PixelFormat}s.
     *
     * @param width  the width
     * @param height the height
     * @return the new bitmap
     */
    @Override
    public AndroidBitmap createBitmap(int width, int height) {
        // The bitmap is borrowed from the default pool in ARGB_8888 rather than allocated
        // directly.
        return AndroidBitmap.wrap(BitmapPoolFactory.getDefaultPool().borrowBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /**
     * Creates only bitmaps which match to the supported {@link com.brilaro.wdg.PixelFormat}s.
     *
     * @param width       the width
     * @param height      the height
     * @param pixelFormat the required format
     * @return the new bitmap
     */
    @Override
    public AndroidBitmap createBitmap(int width, int height, PixelFormat pixelFormat) {
        // Only these two formats are accepted, and both delegate to the two-argument overload. A
        // null value throws NullPointerException at the switch, and any other value leaves the
        // switch and reaches the exception.
        switch (pixelFormat) {
            case PM_RGBA_8888:
                return createBitmap(width, height);
            case N8:
                return createBitmap(width, height);

        }
        throw new IllegalArgumentException("the pixelformat is not supported by android-bitmaps: " + pixelFormat);
    }

    @Override
    public List<IImageFormat> getReadableImageFormats() {
        // Reading is done by the Skia layer, so its list is reported as is.
        return SkiaGraphics.getInstance().getReadableImageFormats();
    }

    @Override
    public IBitmap decodeFile(File file) throws DecodingException {
        // With null options, wrapImage only converts the Skia result to an AndroidBitmap,
        // destroying the Skia object if a different one comes back.
        return wrapImage(SkiaGraphics.getInstance().decodeFile(file), null);
    }

    @Override
    public IBitmap decodeStream(InputStream inputStream) {
        return wrapImage(SkiaGraphics.getInstance().decodeStream(inputStream), null);
    }

    @Override
    public IBitmap decodeFile(File file, ImageDecoderOptions opts) throws DecodingException {
        // The options reach only wrapImage, where their recycle buffer may be reused; the decode
        // call itself receives just the file.
        return wrapImage(SkiaGraphics.getInstance().decodeFile(file), opts);
    }

    /**
     * Speed hack if no icc profile is required or rotation or scaling.
     */
    private IBitmap decodeSimpleAndFast(InputStream inputStream) throws DecodingException {
        try {
            // Buffering provides mark and reset even when the caller's stream lacks them. Because
            // the mark limit is unbounded, the 8 KB buffer grows as far as the header read
            // requires.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 8 * 1024);
            bufferedInputStream.mark(Integer.MAX_VALUE);

            BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
            // The first pass reads only the header to fill outWidth and outHeight, so a pooled
            // bitmap of exactly that size can be borrowed before the real decode.
            decodeOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bufferedInputStream, null, decodeOpts);
            // The second pass must start at the first byte; the mark has no practical limit, so
            // reset returns there however much the header read consumed.
            bufferedInputStream.reset();

            // The second pass decodes the pixels into a mutable ARGB_8888 bitmap that can later be
            // drawn into.
            decodeOpts.inMutable = true;
            decodeOpts.inJustDecodeBounds = false;
            decodeOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // inBitmap exists from API 11 onward, and reuse there requires a sample size of 1, so
            // it is forced. On lower levels BitmapFactory allocates a fresh bitmap.
            if (Build.VERSION.SDK_INT >= 11) {
                decodeOpts.inBitmap = BitmapPoolFactory.getDefaultPool().borrowBitmap(decodeOpts.outWidth, decodeOpts.outHeight,
                        Bitmap.Config.ARGB_8888);
                decodeOpts.inSampleSize = 1;
            }

            Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, decodeOpts);
            // BitmapFactory returns null rather than throwing when the data cannot be decoded, so
            // null is turned into a DecodingException.
            if (bitmap == null) {
                throw new DecodingException("failed to decode " + inputStream);
            }

            return AndroidBitmap.wrap(bitmap);
        } catch (IOException e) {
            throw new DecodingException(e);
        }
    }

    @Override
    public IBitmap decodeStream(InputStream inputStream, ImageDecoderOptions opts) throws DecodingException {
        // Null options are replaced by defaults, so the checks below never dereference null.
        if (opts == null) {
            opts = new ImageDecoderOptions();
        }

        // With no auto-rotation, no ICC profile and no scaling, the two-pass BitmapFactory path is
        // taken. Scale.none() is compared with ==, so an equal but separately created Scale object
        // does not qualify.
        if (!opts.isAutoRotate() && !opts.isApplyICCProfile() && !opts.isAutoRotate() && opts.getScale() == Scale.none()) {

            return decodeSimpleAndFast(inputStream);
        }


        // This is reached only when an ICC profile is requested without rotation or scaling. File
        // streams are decoded by BitmapFactory after the channel is rewound, and any other stream
        // falls through to Skia.
        if (opts.getScale() == Scale.none() && !opts.isAutoRotate()) {
            if (inputStream instanceof FileInputStream) {
                try {
                    FileInputStream fileInputStream = (FileInputStream) inputStream;
                    // The bounds pass consumes bytes, so the start position is remembered.
                    // Restoring it lets both the second pass and the Skia fallback read from the
                    // same start.
                    long oldPos = fileInputStream.getChannel().position();
                    BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
                    decodeOpts.inJustDecodeBounds = true;
                    // The scratch buffer from the options stays set on decodeOpts, so both the
                    // bounds pass and the pixel decode use it.
                    decodeOpts.inTempStorage = opts.getTmpStorage();
                    BitmapFactory.decodeStream(inputStream, null, decodeOpts);
                    // A width of zero means BitmapFactory could not read the header. The stream is
                    // rewound and Skia gets the chance to decode it instead.
                    if (decodeOpts.outWidth == 0) {
                        fileInputStream.getChannel().position(oldPos);
                        return wrapImage(SkiaGraphics.getInstance().decodeStream(inputStream, opts), opts);
                    }
                    // The measured size is reported back through the options before any pixels are
                    // decoded.
                    opts.setOutImageInfo(new ImageInfo(new Dimension(decodeOpts.outWidth, decodeOpts.outHeight)));
                    fileInputStream.getChannel().position(oldPos);
                    decodeOpts.inJustDecodeBounds = false;
                    decodeOpts.inMutable = true;
                    decodeOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // As in decodeSimpleAndFast, on API 11 and above a pooled bitmap of the
                    // measured size becomes the decode target.
                    if (Build.VERSION.SDK_INT >= 11) {
                        decodeOpts.inBitmap = BitmapPoolFactory.getDefaultPool().borrowBitmap(decodeOpts.outWidth, decodeOpts.outHeight,
                                Bitmap.Config.ARGB_8888);
                        decodeOpts.inSampleSize = 1;
                    }

                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOpts);
                    if (bitmap == null) {
                        throw new DecodingException("failed to decode " + inputStream);
                    }
                    return AndroidBitmap.wrap(bitmap);
                } catch (IOException e) {
                    throw new DecodingException("failed to decode from " + inputStream, e);
                }
            }
        }


        // Scaling, auto-rotation, or an ICC profile on a non-file stream is left to Skia, and
        // wrapImage converts the result.
        return wrapImage(SkiaGraphics.getInstance().decodeStream(inputStream, opts), opts);
    }

    /**
     * Converts a decoded bitmap to an AndroidBitmap, preferring the caller's recycle buffer. The
     * buffer is used as is when width, height and pixel format match. Otherwise it is reconfigured
     * on API 19 and above if its allocation is large enough, and in every other case a new
     * AndroidBitmap is created. Whenever the buffer is used, it is cleared from the options so it
     * cannot be handed out twice.
     */
    private AndroidBitmap wrapImage(IBitmap aptr, ImageDecoderOptions opts) {
        // Without options there is no recycle buffer to consider. An input that already is an
        // AndroidBitmap also skips reuse, and createAndDestroyInput destroys it only if a
        // different object comes back.
        if (opts == null || aptr instanceof AndroidBitmap) {
            return createAndDestroyInput(aptr);
        }

        if (opts.getRecycleBuffer() != null) {
            Bitmap delegate = null;
            // The buffer may be a raw platform Bitmap or an AndroidBitmap wrapper; any other type
            // is ignored and a new bitmap is created.
            if (opts.getRecycleBuffer() instanceof Bitmap) {
                delegate = (Bitmap) opts.getRecycleBuffer();
            } else if (opts.getRecycleBuffer() instanceof AndroidBitmap) {
                delegate = ((AndroidBitmap) opts.getRecycleBuffer()).getDelegate();
            }
            if (delegate != null) {
                // On an exact match of size and format, the pixels are copied in without
                // reconfiguring.
                if (delegate.getWidth() == aptr.getWidth() && delegate.getHeight() == aptr.getHeight() &&
                        AndroidBitmap.getPixelFormat(delegate.getConfig()) == aptr.getPixelFormat()) {
                    opts.setRecycleBuffer(null);
                    AndroidBitmap bitmap = AndroidBitmap.wrap(delegate);
                    // The source is destroyed only after the copy has read from it.
                    UtilBitmap.copy(aptr, bitmap);
                    aptr.destroy();
                    return bitmap;
                } else {
                    if (Build.VERSION.SDK_INT >= 19) {
                        // Reconfigure must fit into the existing memory. For example, a 100x100
                        // ARGB_8888 buffer holds 40000 bytes, which is enough for an 80x80 image
                        // at 25600 bytes but not for a 120x120 image at 57600 bytes.
                        if (delegate.getAllocationByteCount() >= aptr.getAllocationByteCount()) {
                            //reuse bitmap
                            delegate.reconfigure(aptr.getWidth(), aptr.getHeight(), AndroidBitmap.getAndroidBitmapConfig(aptr.getPixelFormat()));
                            opts.setRecycleBuffer(null);
                            AndroidBitmap bitmap = AndroidBitmap.wrap(delegate);
                            UtilBitmap.copy(aptr, bitmap);
                            aptr.destroy();
                            return bitmap;
                        } else {
                            //recycle buffer is too small
                            return createAndDestroyInput(aptr);
                        }
                    } else {
                        //reconfigure requires API 19
                        return createAndDestroyInput(aptr);
                    }
                }
            } else {
                return createAndDestroyInput(aptr);
            }
        } else {
            return createAndDestroyInput(aptr);
        }
    }

    /**
     * When createAndroidBitmap returns a new object, the input is destroyed. When it returns the
     * input itself, that object is kept alive as the result.
     */
    private AndroidBitmap createAndDestroyInput(IBitmap aptr) {
        AndroidBitmap bm = AndroidBitmap.createAndroidBitmap(aptr);
        if (bm != aptr) {
            aptr.destroy();
        }
        return bm;
    }

    @Override
    public List<IImageFormat> getWriteableImageFormats() {
        return SkiaGraphics.getInstance().getWriteableImageFormats();
    }

    @Override
    public void encodeFile(IBitmap image, File file, IImageFormat fmt, int quality) throws EncodingException {
        try {
            // The stream is closed in finally whether encoding succeeds or fails. Any failure,
            // including from opening or closing, is rethrown as an EncodingException naming the
            // file.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                encodeStream(image, fileOutputStream, fmt, quality);
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception e) {
            throw new EncodingException("failed to encode to " + file, e);
        }
    }

    /**
     * Checks the format against the writable list reported by Skia before mapping it to
     * Bitmap.CompressFormat. A listed format without a case here still throws.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static Bitmap.CompressFormat convertWriteFormat(IImageFormat frmt) {
        if (!getInstance().getWriteableImageFormats().contains(frmt)) {
            throw new EncodingException("unsupported format " + frmt);
        }
        switch (frmt) {
            case JPEG:
                return Bitmap.CompressFormat.JPEG;
            case WEBP:
                return Bitmap.CompressFormat.WEBP;
            case PNG:
                return Bitmap.CompressFormat.PNG;
            default:
                throw new EncodingException("unsupported format: " + frmt);
        }
    }

    @Override
    public void encodeStream(IBitmap image, OutputStream out, IImageFormat fmt, int quality) throws EncodingException {
        try {
            // WDYR is written by its codec from any IBitmap. The other formats call compress on
            // the platform delegate, so a different IBitmap fails the cast and surfaces as an
            // EncodingException.
            switch (fmt) {
                case WDYR:
                    CodecWDYR encoder = new CodecWDYR();
                    encoder.encode(image, out, quality);
                    break;
                default:
                    ((AndroidBitmap) image).getDelegate().compress(convertWriteFormat(fmt), quality, out);
                    break;
            }

        } catch (Exception e) {
            throw new EncodingException(e.getMessage(), e);
        }
    }


    @Override
    public IMatrix createMatrix() {
        // Each call returns a new identity matrix wrapper.
        return new AndroidMatrix();
    }

    @Override
    public IPaint createPaint() {
        return new AndroidPaint();
    }

    @Override
    public ICanvas createCanvas(IBitmap bmp) {
        // The canvas draws into an AndroidBitmap; any other IBitmap fails with ClassCastException.
        return new AndroidCanvas((AndroidBitmap) bmp);
    }

    /**
     * Every tile mode has a case, so the throw is reached only for a value without one. A null
     * mode fails at the switch with NullPointerException.
     */
    private static Shader.TileMode getTileMode(IShader.TileMode mode) {
        switch (mode) {
            case CLAMP:
                return Shader.TileMode.CLAMP;
            case MIRROR:
                return Shader.TileMode.MIRROR;
            case REPEAT:
                return Shader.TileMode.REPEAT;
        }

        throw new InternalError();
    }

    @Override
    public IShader createRadialGradient(float centerX, float centerY, float radius, int[] colors, float[] stops,
                                        IShader.TileMode mode) {
        // colors and stops go to RadialGradient unchanged; stops may be null for even spacing, and
        // otherwise must be as long as colors.
        return new AndroidShader(new RadialGradient(centerX, centerY, radius, colors, stops, getTileMode(mode)));
    }

    @Override
    public IShader createRadialGradient(float centerX, float centerY, float radius, int centerColor, int edgeColor,
                                        IShader.TileMode mode) {
        return new AndroidShader(new RadialGradient(centerX, centerY, radius, centerColor, edgeColor, getTileMode(mode)));
    }

    @Override
    public IShader createLinearGradient(float x0, float y0, float x1, float y1, int colors[], float positions[],
                                        IShader.TileMode mode) {
        // Same rules as the radial variant: positions may be null or must match colors in length.
        return new AndroidShader(new LinearGradient(x0, y0, x1, y1, colors, positions, getTileMode(mode)));
    }

    @Override
    public IShader createLinearGradient(float x0, float y0, float x1, float y1, int color0, int color1,
                                        IShader.TileMode mode) {
        return new AndroidShader(new LinearGradient(x0, y0, x1, y1, color0, color1, getTileMode(mode)));
    }

    @Override
    public IXfermode createXfermode(IXfermode.Mode mode) {
        return AndroidXfermode.createFromMode(mode);
    }

    @Override
    public IPath createPath() {
        return AndroidPath.create();
    }

    @Override
    public IColorMatrixColorFilter createColorMatrixColorFilter(
            float[] matrix) {
        return new AndroidColorMatrixColorFilter(matrix);
    }

    @Override
    public IShader createBitmapShader(IBitmap image, IShader.TileMode tileX, IShader.TileMode tileY) {
        // Only an AndroidBitmap is accepted, because the shader is built on its platform delegate.
        return new AndroidShader(new BitmapShader(((AndroidBitmap) image).getDelegate(), getTileMode(tileX),
                getTileMode(tileY)));
    }

    /**
     * Copies the nine 3x3 values into a new library matrix, so later changes to either matrix do
     * not affect the other.
     */
    public IMatrix convertMatrix(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        IMatrix out = createMatrix();
        out.setValues(values);
        return out;
    }

    /**
     * Works with any IMatrix implementation, because it goes through getValues rather than a cast.
     */
    public Matrix convertMatrix(IMatrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        Matrix out = new Matrix();
        out.setValues(values);
        return out;
    }

    /**
     * Imports a font into two forms: a platform Typeface loaded from a temporary file, and the
     * library's typeface parsed from the same bytes. Both are passed to addTypeface, and the
     * temporary file is deleted in finally on both branches.
     */
    private class AndroidFontManager extends FontManager {

        @Override
        public ITypeface importTypeface(InputStream ttfFile, String family, FontStyle style) throws DecodingException {
            if (ttfFile == null) {
                throw new IllegalArgumentException();
            }
            // With family or style missing, one buffered stream is read twice: first to copy it
            // into the file, then, after reset, for parsing. Past the 8 MB mark limit the mark can
            // become invalid, and reset then throws IOException.
            if (family == null || style == null) {
                try {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(ttfFile);
                    bufferedInputStream.mark(8 * 1024 * 1024);
                    File file = provideAsFile(bufferedInputStream);
                    try {
                        Typeface t1 = Typeface.createFromFile(file);
                        // rewind so the stream can be read a second time
                        bufferedInputStream.reset();
                        return addTypeface(t1,
                                FontManager.HiddenAPITypeface.createFromStream(bufferedInputStream, family, style, false));
                    } finally {
                        file.delete();
                    }
                } catch (IOException e) {
                    throw new DecodingException(e);
                }
            } else {
                try {
                    // With family and style given, the stream is copied once and the temporary
                    // file is reopened for parsing, so no mark limit applies.
                    File file = provideAsFile(ttfFile);
                    try {
                        Typeface t1 = Typeface.createFromFile(file);
                        FileInputStream fileStream = new FileInputStream(file);
                        try {
                            return addTypeface(t1,
                                    FontManager.HiddenAPITypeface.createFromStream(fileStream, family, style, true));
                        } finally {
                            fileStream.close();
                        }
                    } finally {
                        file.delete();
                    }
                } catch (IOException e) {
                    throw new DecodingException(e);
                }

            }
        }

        /**
         * Copies the whole stream into a file with a random UUID name inside the temporary folder.
         * The caller owns the file and must delete it.
         */
        private File provideAsFile(InputStream ttfFile) throws IOException {
            mTmpFolder.mkdirs();
            File f = new File(mTmpFolder, UUID.randomUUID().toString());
            Util.transfer(ttfFile, f);
            return f;
        }
    }
}
