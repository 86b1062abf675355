package com.brilaro.wdg;

import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.skia.ImageBitmap;
import com.brilaro.wdg.skia.Matrix;
import com.brilaro.wdg.skia.SkiaGraphics;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;

import std.Err;
import std.None;
import std.Result;
import std.datasource.DSHandle;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * Helpers to decode, encode, copy and scale bitmaps of any graphics backend.
 */
public final class UtilBitmap {
    private UtilBitmap() {
    }

    /**
     * Reads all pixels as premultiplied ARGB ints, row by row. The caller holds the bitmap lock.
     */
    public static void readPremultiplied(IBitmap bitmap, int[] out) {
        PixelFormat format = bitmap.getPixelFormat();
        int n = bitmap.getWidth() * bitmap.getHeight();
        ByteBuffer data = bitmap.lockData();
        try {
            for (int i = 0; i < n; i++) {
                out[i] = readPremultiplied(data, format, i);
            }
        } finally {
            bitmap.unlockData();
        }
    }

    /**
     * @return the i-th pixel of the data as premultiplied ARGB
     */
    private static int readPremultiplied(ByteBuffer data, PixelFormat format, int i) {
        switch (format) {
            case PM_RGBA_8888: {
                int o = i * 4;
                return ((data.get(o + 3) & 0xFF) << 24) | ((data.get(o) & 0xFF) << 16)
                        | ((data.get(o + 1) & 0xFF) << 8) | (data.get(o + 2) & 0xFF);
            }
            case PM_BGRA_8888: {
                int o = i * 4;
                return ((data.get(o + 3) & 0xFF) << 24) | ((data.get(o + 2) & 0xFF) << 16)
                        | ((data.get(o + 1) & 0xFF) << 8) | (data.get(o) & 0xFF);
            }
            case N8: {
                int g = data.get(i) & 0xFF;
                return 0xFF000000 | (g << 16) | (g << 8) | g;
            }
            default:
                return (data.get(i) & 0xFF) << 24;
        }
    }

    /**
     * Writes premultiplied ARGB ints into the pixels; gray bitmaps keep the luminance, alpha bitmaps
     * the alpha. The caller holds the bitmap lock.
     */
    public static void writePremultiplied(IBitmap bitmap, int[] in) {
        PixelFormat format = bitmap.getPixelFormat();
        int n = bitmap.getWidth() * bitmap.getHeight();
        ByteBuffer data = bitmap.lockData();
        try {
            for (int i = 0; i < n; i++) {
                int c = in[i];
                byte a = (byte) (c >>> 24), r = (byte) (c >> 16), g = (byte) (c >> 8), b = (byte) c;
                switch (format) {
                    case PM_RGBA_8888:
                        data.put(i * 4, r).put(i * 4 + 1, g).put(i * 4 + 2, b).put(i * 4 + 3, a);
                        break;
                    case PM_BGRA_8888:
                        data.put(i * 4, b).put(i * 4 + 1, g).put(i * 4 + 2, r).put(i * 4 + 3, a);
                        break;
                    case N8:
                        data.put(i, (byte) ((((c >> 16) & 0xFF) * 77 + ((c >> 8) & 0xFF) * 150 + (c & 0xFF) * 29) >> 8));
                        break;
                    default:
                        data.put(i, a);
                }
            }
        } finally {
            bitmap.unlockData();
        }
    }

    /**
     * @return the pixel as non premultiplied ARGB
     */
    public static int getPixel(IBitmap bitmap, int x, int y) {
        if (x < 0 || y < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight()) {
            throw new IllegalArgumentException("pixel " + x + "," + y + " outside of " + bitmap.getDimension());
        }
        int c;
        PixelFormat format = bitmap.getPixelFormat();
        ByteBuffer data = bitmap.lockData();
        try {
            c = readPremultiplied(data, format, y * bitmap.getWidth() + x);
        } finally {
            bitmap.unlockData();
        }
        return unpremultiply(c);
    }

    /**
     * @param argb a non premultiplied ARGB color
     * @return the color with each channel multiplied by alpha
     */
    public static int premultiply(int argb) {
        int a = argb >>> 24;
        if (a == 255) {
            return argb;
        }
        int r = ((argb >> 16) & 0xFF) * a / 255, g = ((argb >> 8) & 0xFF) * a / 255, b = (argb & 0xFF) * a / 255;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * @param pm a premultiplied ARGB color
     * @return the color with each channel divided by alpha; 0 for transparent
     */
    public static int unpremultiply(int pm) {
        int a = pm >>> 24;
        if (a == 255) {
            return pm;
        }
        if (a == 0) {
            return 0;
        }
        int r = Math.min(255, ((pm >> 16) & 0xFF) * 255 / a), g = Math.min(255, ((pm >> 8) & 0xFF) * 255 / a),
                b = Math.min(255, (pm & 0xFF) * 255 / a);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Destroys the bitmap if there is one and it is not yet destroyed.
     */
    public static void destroy(IBitmap bitmap) {
        if (bitmap != null && !bitmap.isDestroyed()) {
            bitmap.destroy();
        }
    }

    /**
     * Copies the pixels of src into dst, which must have the same size.
     */
    public static void copy(IBitmap src, IBitmap dst) {
        if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
            throw new IllegalArgumentException("sizes differ: " + src.getDimension() + " and " + dst.getDimension());
        }
        int[] px = new int[src.getWidth() * src.getHeight()];
        src.lockBitmap();
        try {
            readPremultiplied(src, px);
        } finally {
            src.unlockBitmap();
        }
        dst.lockBitmap();
        try {
            writePremultiplied(dst, px);
        } finally {
            dst.unlockBitmap();
        }
    }

    /**
     * @return a new bitmap of the same graphics with the same pixels
     */
    public static IBitmap copy(IBitmap src) {
        return copy(src.getGraphics(), src);
    }

    /**
     * @return a new bitmap of the given graphics with the pixels of src
     */
    public static IBitmap copy(IGraphics graphics, IBitmap src) {
        IBitmap dst = graphics.createBitmap(src.getWidth(), src.getHeight());
        copy(src, dst);
        return dst;
    }

    /**
     * @return src itself if it already has the size, else a new bitmap of its graphics with src
     * scaled into it
     */
    public static IBitmap createBitmap(IBitmap src, int width, int height, boolean filter) {
        if (src.getWidth() == width && src.getHeight() == height) {
            return src;
        }
        IGraphics graphics = src.getGraphics();
        IBitmap dst = graphics.createBitmap(width, height);
        IPaint paint = graphics.createPaint();
        paint.setFilterBitmap(filter);
        paint.setAntiAlias(filter);
        ICanvas canvas = graphics.createCanvas(dst);
        canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new RectF(0, 0, width, height), paint);
        canvas.destroy();
        paint.destroy();
        return dst;
    }

    /**
     * Maps the region x,y,width,height of src through the matrix into a new bitmap, which is as
     * large as the mapped region. Returns src itself if nothing would change.
     */
    public static ImageBitmap createBitmap(ImageBitmap src, int x, int y, int width, int height, Matrix m, boolean filter) {
        if (x == 0 && y == 0 && width == src.getWidth() && height == src.getHeight() && (m == null || m.isIdentity())) {
            return src;
        }
        Matrix matrix = new Matrix();
        if (m != null) {
            matrix.set(m);
        }
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        int w = Math.max(1, Math.round(bounds.width()));
        int h = Math.max(1, Math.round(bounds.height()));
        // the mapped region starts at 0,0 of the new bitmap
        matrix.postTranslate(-bounds.left, -bounds.top);
        matrix.preTranslate(-x, -y);

        ImageBitmap dst = ImageBitmap.createBitmap(w, h, src.getPixelFormat());
        SkiaGraphics graphics = SkiaGraphics.getInstance();
        IPaint paint = graphics.createPaint();
        paint.setFilterBitmap(filter);
        ICanvas canvas = graphics.createCanvas(dst);
        canvas.clipRect(0, 0, w, h);
        canvas.drawBitmap(src, matrix, paint);
        canvas.destroy();
        paint.destroy();
        return dst;
    }

    /**
     * Draws src, placed by its gravity and scaled by the scale, into dst placed by the destination
     * gravity.
     */
    public static void scaleBitmap(IBitmap src, EnumSet<Gravity> srcGravity, Scale scale, IBitmap dst,
                                   EnumSet<Gravity> dstGravity, IPaint paint) {
        IGraphics graphics = dst.getGraphics();
        IMatrix matrix = graphics.createMatrix();
        RectF dstRect = new RectF();
        scale.applicationMatrix(matrix, dstRect, src.getDimension(), srcGravity, dst.getDimension(), dstGravity);
        ICanvas canvas = graphics.createCanvas(dst);
        canvas.drawBitmap(src, matrix, paint);
        canvas.destroy();
        matrix.destroy();
    }

    /**
     * @return a new bitmap of the scaled size with src scaled and cropped into it by the gravity
     */
    public static IBitmap scaleBitmapProportionally(IBitmap src, EnumSet<Gravity> gravity, Scale scale) {
        IGraphics graphics = src.getGraphics();
        Dimension size = scale.apply(src.getDimension());
        IBitmap dst = graphics.createBitmap(Math.max(1, size.getWidth()), Math.max(1, size.getHeight()));
        IPaint paint = graphics.createPaint();
        paint.setFilterBitmap(true);
        scaleBitmap(src, gravity, scale, dst, gravity, paint);
        paint.destroy();
        return dst;
    }

    public static Result<None, EncErr> encodeBitmap(IBitmap bitmap, OutputStream out, IGraphics.IImageFormat format,
                                                    int quality) {
        try {
            bitmap.getGraphics().encodeStream(bitmap, out, format, quality);
            return Result.none();
        } catch (EncodingException e) {
            return Result.err(new EncErr(EncErrType.Encoding, e));
        }
    }

    /**
     * Encodes the bitmap into the file at path of the data source (created or replaced).
     */
    public static Result<None, Err> encodeBitmap(IBitmap bitmap, DSHandle h, std.datasource.abstractions.dao.Path path,
                                                 IGraphics.IImageFormat format, int quality) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Result<None, EncErr> enc = encodeBitmap(bitmap, out, format, quality);
        if (!enc.isOk()) {
            return Result.err(enc.getErr());
        }
        Result<None, DSErr> written = DS.write(h, path, out.toByteArray());
        return written.isOk() ? Result.none() : Result.err(written.getErr());
    }

    public static Result<IBitmap, Throwable> decodeBitmap(IGraphics graphics, InputStream in, ImageDecoderOptions options) {
        try {
            return Result.ok(graphics.decodeStream(in, options));
        } catch (Exception e) {
            return Result.err(e);
        }
    }

    public static Result<ImageInfo, Throwable> decodeInfo(IGraphics graphics, InputStream in) {
        try {
            return Result.ok(com.brilaro.wdg.skia.ImageDecoder.decodeInfo(in));
        } catch (Exception e) {
            return Result.err(e);
        }
    }

    /**
     * Decodes the image of the data source rotated upright and scaled.
     */
    public static Result<IBitmap, DecErr> decodeBitmap(IGraphics graphics, DSHandle source, Id id, Scale scale) {
        return readImage(source, id, in -> graphics.decodeStream(in, ImageDecoderOptions.rotateAndScale(scale)));
    }

    public static Result<ImageInfo, DecErr> decodeInfo(IGraphics graphics, DSHandle source, Id id) {
        return readImage(source, id, com.brilaro.wdg.skia.ImageDecoder::decodeInfo);
    }

    /**
     * The load flags do not change how the info is read.
     */
    public static Result<ImageInfo, DecErr> decodeInfo(IGraphics graphics, DSHandle source, Id id,
                                                       BitmapLookAndFeel.LoadFlag... flags) {
        return decodeInfo(graphics, source, id);
    }

    /**
     * The size of the image of the id as it shows upright (its orientation applied); the info
     * comes as from {@link #getImageInfo(IGraphics, DataSourcePool, Id, VFS, boolean)}.
     */
    public static Result<Dimension, DecErr> getRotatedDimension(IGraphics graphics, DataSourcePool pool, Id id, VFS cache,
                                                                boolean refresh) {
        Result<ImageInfo, DecErr> info = getImageInfo(graphics, pool, id, cache, refresh);
        return info.hasErr() ? Result.err(info.getErr()) : Result.ok(info.get().getRotatedSize());
    }

    /**
     * The upright pixel size that the entry's DTO carries (DTPixelRotatedDimension); an entry
     * without it counts as square (1x1), so that it still gets a place before its image is read.
     */
    public static Dimension getRotatedDimension(std.datasource.DTO dto) {
        std.datasource.abstractions.dao.DTPixelRotatedDimension.Dimension d =
                dto.get(std.datasource.abstractions.dao.DTPixelRotatedDimension.class, null);
        return d == null ? new Dimension(1, 1) : new Dimension(d.getWidth(), d.getHeight());
    }

    /**
     * The info of the image of the id, kept in {@link VFS#getCache()}.
     */
    public static Result<ImageInfo, DecErr> getImageInfo(IGraphics graphics, DataSourcePool pool, Id id, boolean refresh) {
        return getImageInfo(graphics, pool, id, VFS.getCache(), refresh);
    }

    /**
     * The info (size, orientation) of the image of the id. It is kept in the cache (a JSON file
     * named by a hash of the id) and taken from there unless refresh is set.
     */
    public static Result<ImageInfo, DecErr> getImageInfo(IGraphics graphics, DataSourcePool pool, Id id, VFS cache,
                                                         boolean refresh) {
        Id cached = Id.create(cache.getId(), "imageinfo", de.brilaro.core.io.UtilHash.getMD5(id.toString()) + ".json");
        if (!refresh) {
            Result<ImageInfo, DSErr> c = DS.read(cache, cached, in -> {
                std.Optional<ImageInfo> info = ImageInfo.fromJson(new de.brilaro.core.json.JSONObject(
                        new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)));
                return info.isPresent() ? Result.ok(info.get()) : Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no image info"));
            });
            if (c.isOk()) {
                return Result.ok(c.get());
            }
        }
        std.Optional<DataSource> source = pool.getDataSource(id);
        if (!source.isPresent()) {
            return Result.err(new DecErr(DecErrType.DataSource, id, "no data source for " + id, null));
        }
        Result<ImageInfo, DecErr> info = decodeInfo(graphics, source.get(), id);
        if (info.isOk()) {
            de.brilaro.core.json.JSONObject json = new de.brilaro.core.json.JSONObject();
            info.get().toJson(json);
            // a cache that cannot be written only costs decoding again next time
            DS.write(cache, cached, out -> {
                out.write(json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                return Result.ok(None.NIL);
            });
        }
        return info;
    }

    private interface StreamDecoder<T> {
        T decode(InputStream in) throws Exception;
    }

    /**
     * Reads the blob of the id and decodes it. Failures of the data source become DataSource
     * errors, failures of the decoder Decoding errors.
     */
    private static <T> Result<T, DecErr> readImage(DSHandle source, Id id, StreamDecoder<T> decoder) {
        Exception[] decodeFailure = new Exception[1];
        Result<T, DSErr> r = DS.read(source, id, in -> {
            try {
                return Result.ok(decoder.decode(in));
            } catch (Exception e) {
                decodeFailure[0] = e;
                return Result.err(DSErr.auto(e));
            }
        });
        if (r.isOk()) {
            return Result.ok(r.get());
        }
        if (decodeFailure[0] != null) {
            return Result.err(new DecErr(DecErrType.Decoding, id, "cannot decode " + id, decodeFailure[0]));
        }
        return Result.err(new DecErr(DecErrType.DataSource, id, r.getErr()));
    }
}
