package com.brilaro.wdg;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Forwards every IGraphics call unchanged to the wrapped instance, so subclasses can override
 * single operations and inherit the rest.
 */
public class AbsGraphicsDelegate implements IGraphics {
    private final IGraphics mGraphics;

    /**
     * Only subclasses and this package can build a delegate. The argument is not checked, so a
     * null graphics fails on the first forwarded call.
     */
    protected AbsGraphicsDelegate(IGraphics graphics) {
        mGraphics = graphics;
    }

    /**
     * Returns the same shared font manager for all operations
     */
    @Override
    public FontManager getFontManager() {
        // Whatever the wrapped instance returns is passed through, so sharing depends on it.
        return mGraphics.getFontManager();
    }

    /**
     * Creates a newly allocated canvas context for lowlevel drawing to the given bitmap. You
     * should consider the ICanvas instance as disposable object, which consumes native resources.
     * Using an already recycled bitmap may result in undefined exceptions
     */
    @Override
    public ICanvas createCanvas(IBitmap iBitmap) {
        // The canvas belongs to the caller, who must dispose of it. Nothing is tracked here.
        return mGraphics.createCanvas(iBitmap);
    }

    /**
     * Lists the file formats, which are used to save e. g. Bitmaps as file-Images.
     */
    @Override
    public List<IImageFormat> getWriteableImageFormats() {
        return mGraphics.getWriteableImageFormats();
    }

    /**
     * Decodes the image located in file with the specified options or throws a DecodingException
     */
    @Override
    public IBitmap decodeFile(File file, ImageDecoderOptions opts) throws DecodingException {
        // DecodingException comes from the wrapped instance; no decoding or retry happens here.
        return mGraphics.decodeFile(file, opts);
    }

    /**
     * Decodes the image located in stream with the specified options or throws a DecodingException
     */
    @Override
    public IBitmap decodeStream(InputStream inputStream, ImageDecoderOptions opts) throws DecodingException {
        return mGraphics.decodeStream(inputStream, opts);
    }

    /**
     * Decodes the image located in file or throws a DecodingException
     */
    @Override
    public IBitmap decodeFile(File file) throws DecodingException {
        return mGraphics.decodeFile(file);
    }

    /**
     * Allocates memory to store a new paint
     */
    @Override
    public IPaint createPaint() {
        return mGraphics.createPaint();
    }

    /**
     * Allocates memory to store a new bitmap with the size width * height and the default pixel
     * format
     */
    @Override
    public IBitmap createBitmap(int width, int height) {
        // The size is forwarded without any range check.
        return mGraphics.createBitmap(width, height);
    }

    /**
     * Allocates memory to store a shader with a colorized linear gradient. You may assume that the
     * linear gradient is always linear color blended from start to end. See TileMode for
     * border overdraw handling. The colors are stored as ARGB (with alpha).
     * The positions array must define a normalized range in ascending order from 0.0 to 1.0 (inclusive)
     * and must have the same length as colors. No number format checking is done for that. If
     * undefined, then the colors are spread evenly over the range.
     */
    @Override
    public IShader createLinearGradient(float x0, float y0, float x1, float y1, int[] colors, float[] positions, IShader.TileMode tileMode) {
        // Colors and positions arrays are handed over as-is. Their lengths and ordering are not
        // validated here.
        return mGraphics.createLinearGradient(x0, y0, x1, y1, colors, positions, tileMode);
    }

    /**
     * Allocates memory to store a new (affine) matrix
     */
    @Override
    public IMatrix createMatrix() {
        return mGraphics.createMatrix();
    }

    /**
     * Allocates memory to store a (temporarly) new Xfermode which is specified by the Mode.
     */
    @Override
    public IXfermode createXfermode(IXfermode.Mode mode) {
        return mGraphics.createXfermode(mode);
    }

    /**
     * Allocates memory to store a new bitmap with the size width * height and a defined pixel format
     */
    @Override
    public IBitmap createBitmap(int width, int height, PixelFormat pixelFormat) {
        return mGraphics.createBitmap(width, height, pixelFormat);
    }

    /**
     * Allocates memory to store a shader with colorized radial gradients. You may assume that the
     * radial gradient is always blended from the center to the border in a radial manner. See TileMode for
     * border overdraw handling. The colors are stored as ARGB (with alpha).
     */
    @Override
    public IShader createRadialGradient(float x, float y, float radius, int startRGBA, int endRGBA, IShader.TileMode tileMode) {
        return mGraphics.createRadialGradient(x, y, radius, startRGBA, endRGBA, tileMode);
    }

    /**
     * Allocates memory to store a shader with colorized linear gradient. You may assume that the
     * linear gradient is always linear blended from x0|y0 to x1|y1 in a linear manner. See TileMode for
     * border overdraw handling. The colors are stored as ARGB (with alpha).
     */
    @Override
    public IShader createLinearGradient(float x0, float y0, float x1, float y1, int startRGBA, int endRGBA, IShader.TileMode tileMode) {
        return mGraphics.createLinearGradient(x0, y0, x1, y1, startRGBA, endRGBA, tileMode);
    }

    /**
     * Allocates memory to store a shader with colorized radial gradients. You may assume that the
     * radial gradient is always blended from the center to the border in a radial manner. See TileMode for
     * border overdraw handling. The colors are stored as ARGB (with alpha).
     * The positions array must define a normalized range in ascending order from 0.0 to 1.0 (inclusive)
     * and must have the same length as colors. No number format checking is done for that. If
     * undefined, then the colors are spread evenly over the range.
     */
    @Override
    public IShader createRadialGradient(float x, float y, float radius, int[] colors, float[] positions, IShader.TileMode tileMode) {
        // The same unchecked pass-through of the colors and positions arrays as the linear
        // variant.
        return mGraphics.createRadialGradient(x, y, radius, colors, positions, tileMode);
    }

    /**
     * Lists the file formats, which can be read as images.
     */
    @Override
    public List<IImageFormat> getReadableImageFormats() {
        return mGraphics.getReadableImageFormats();
    }

    /**
     * Lowlevel function to write the given bitmap with the given file format and a desired compression
     * quality, depending on the format (0: worst, 100: best).
     */
    @Override
    public void encodeStream(IBitmap iBitmap, OutputStream outputStream, IImageFormat iImageFormat, int quality) throws EncodingException {
        // The quality value is not clamped to 0..100 here. The stream is neither closed nor
        // flushed here.
        mGraphics.encodeStream(iBitmap, outputStream, iImageFormat, quality);
    }

    /**
     * High level function to write the given bitmap with the given file format and a desired compression
     * quality, depending on the format (0: worst, 100: best).
     */
    @Override
    public void encodeFile(IBitmap iBitmap, File file, IImageFormat iImageFormat, int quality) throws EncodingException {
        mGraphics.encodeFile(iBitmap, file, iImageFormat, quality);
    }

    /**
     * Lowlevel function to decode the given binary image.
     */
    @Override
    public IBitmap decodeStream(InputStream inputStream) {
        // Unlike the overload with options, this one does not declare DecodingException.
        return mGraphics.decodeStream(inputStream);
    }

    /**
     * Allocates memory to store a new path
     */
    @Override
    public IPath createPath() {
        return mGraphics.createPath();
    }

    /**
     * The matrix array is forwarded without a length check.
     */
    @Override
    public IColorMatrixColorFilter createColorMatrixColorFilter(float[] gfxColorMatrix) {
        return mGraphics.createColorMatrixColorFilter(gfxColorMatrix);

    }

    /**
     * Tiling is set independently per axis.
     */
    @Override
    public IShader createBitmapShader(IBitmap iBitmap, IShader.TileMode xTile, IShader.TileMode yTile) {
        return mGraphics.createBitmapShader(iBitmap, xTile, yTile);
    }
}
