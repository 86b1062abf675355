/*
 * Resolves ids through its own data source pool and reads image sizes with rotation applied. It
 * also decodes bitmaps to fit a scaled target size and reads video info. A static helper guesses
 * from the file name whether an image can be transparent. Instances come from create, which
 * supplies fresh RAM-cache maps; within this class those maps are only cleared.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.MipmapCalculator;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.VideoInfo;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.wdyppm.v1.ImgDimProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Id;

/**
 * ImageController wraps {@link com.brilaro.wdg.bitmap.BitmapLookAndFeel} in a convenient way to use within
 * the application. In detail, it
 * <ul>
 * <li>offers helper methods to calculate the current size of an Uri - considering rotation</li>
 * <li>has a DS pool</li>
 * </ul>
 */
public class ImageController implements ImgDimProvider {


    public static final boolean OPTION_CACHE_ENABLED = true;

    private static final MipmapCalculator mipmapCalculator = new MipmapCalculator();
    private final String lang = Locale.getDefault().getLanguage();
    private final boolean RAM_CACHE_URI_ENABLED = false;
    private final boolean RAM_CACHE_DIM_ENABLED = false;
    /**
     * Backend for bitmaps produced by getImage; size lookups use the Skia instance.
     */
    private IGraphics mGraphics;

    private ImageController(IGraphics graphics, DataSourcePool dsPool, Map<Id, DTO> ramCacheUri, Map<Id, Dimension> ramCacheDim,
                            Map<VDOKey, String> ramCacheKey, int id) {
        mGraphics=graphics;
        // Works on a merged pool that gets the shared VFS cache.
        this.vfsPool = DataSourcePool.merge(dsPool);
        this.vfsPool.setCache(VFS.getCache());
        this.mRamCacheUri = ramCacheUri;
        this.mRamCacheDim = ramCacheDim;
        this.mRamCacheKey=ramCacheKey;
        this.id = id;
    }

    /**
     * Creates a new image controller.
     *
     * @param graphics graphics backend
     * @param dsPool   data source pool
     * @return a new Image Controller
     */
    public static ImageController create(IGraphics graphics, DataSourcePool dsPool) {
        return new ImageController(graphics, DataSourcePool.merge(dsPool), createUriCache(), createDimCache(),
                createKeyCache(),0);
    }

    private static Map<Id, DTO> createUriCache() {
        // Small maps with initial capacity 8, load factor 0.9 and a concurrency level of 1.
        return new ConcurrentHashMap<>(8, 0.9f, 1);
    }

    private static Map<Id, Dimension> createDimCache() {
        return new ConcurrentHashMap<>(8, 0.9f, 1);
    }

    private static Map<VDOKey, String> createKeyCache() {
        return new ConcurrentHashMap<>(8, 0.9f, 1);
    }

    private final Map<Id, DTO> mRamCacheUri;
    private final Map<Id, Dimension> mRamCacheDim;
    private final Map<VDOKey, String> mRamCacheKey;
    private final DataSourcePool vfsPool;
    private final int id;

    /**
     * A lookup error becomes an EntityNotFoundException carrying the data source error as its
     * cause.
     */
    public DTO resolve(Id uri) throws EntityNotFoundException {
        Result<DTO, DSErr> res = DS.get(vfsPool, uri);
        if (res.hasErr()) {
            throw new de.brilaro.cewe.resources.EntityNotFoundException("Cannot resolve: " + uri.toString(), res.getErr().asException());
        }

        return res.get();
    }

    public int getId() {
        return id;
    }

    @Override
    public Dimension getRotImageSize(Id uri) throws IOException {
        // A null id yields null instead of an error; a decode error becomes an IOException.
        if (uri == null) return null;
        Result<Dimension, DecErr> res = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), vfsPool, uri, VFS.getCache(), false);
        if (res.hasErr()) {
            throw new IOException("cannot get size of image: " + uri.toString(), res.getErr().asException());
        }

        return res.get();
    }

    public Result<VideoInfo, DecErr> decodeVideoInfo(@Nullable Id uri, @Nullable VideoCreatorQueue.VideoFrameIndex childIdentifier) {

        // A null id yields an error result instead of an exception.
        if (uri == null) return Result.err(DecErr.fromDataSource(DSErr.auto(new IllegalArgumentException("uri=null"))));
        return VideoCreatorQueue.decodeVideoInfo(vfsPool, uri);
    }

    public GetImageRes getImage(Id imageRef, Scale scale) throws IOException {
        return getImage(imageRef, scale, false);
    }

    public GetImageRes getImage(Id imageRef, Scale scale, boolean allowSloppyMatch) throws IOException {
        // The target is the rotated size after scale.apply; each side is raised to at least 10, so
        // a 4x3 target fits inside 10x10.
        Dimension rot = getRotImageSize(imageRef);
        Dimension targetDim = scale.apply(rot);
        BitmapLookAndFeel instance = BitmapLookAndFeelFactory.fitInside(mGraphics, Math.max(10, targetDim.getWidth()), Math.max(10, targetDim.getHeight()));

        // A sloppy match uses the SLOPPY loader; otherwise EXACT.
        BitmapLookAndFeel.AdvancedBitmapResult bitmap = instance.execute(vfsPool, imageRef, allowSloppyMatch ? StandardBitmapLoader.SLOPPY : StandardBitmapLoader.EXACT);

        if (bitmap.getBitmap().isPresent()) {
            return new GetImageRes(bitmap.getBitmap().get(), null);
        }


        // Only the first decoder error is kept.
        return new GetImageRes(null, bitmap.getDecoderError().get(0).asException());

    }

    public static boolean isTransparent(DataSourcePool pool, Id prevIcoRef, IBitmap bitmap) {
        // JPEGs or Videos cannot be transparent
        Result<DTO, DSErr> rse = DS.get(pool, prevIcoRef);
        // The name comes from the display name, or from the id's path when that is missing.
        String name = null;
        if (rse.isOk()) {
            Result<String, DSErr> dt = rse.get().get(DTDisplayName.class);
            if (dt.isOk()) {
                name = dt.get();
            }
        }

        if (name == null) {
            name = prevIcoRef.toPath().getName();
        }

        // Without a name the image is treated as possibly transparent.
        if (name == null) {
            // unknown, probably transparent or non-video

            return true;
        }

        name = name.toLowerCase(); // compare extensions case-insensitively
        // E.g. "Photo.JPG" becomes "photo.jpg" and returns false; "logo.png" returns true.
        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || IGraphics.IVideoFormat.getByExtension(name) != null) {
            // JPEGs or videos are not transparent
            return false;
        }

        return true;

    }


    public void clear() {
        mRamCacheUri.clear();
        mRamCacheDim.clear();
        mRamCacheKey.clear();

    }

    public DataSourcePool getDSPool() {
        return vfsPool;
    }

    public void clearAll() {
        clear();
    }

    /**
     * Clears the same three maps as clear.
     */
    public void imageContentsChanged() {
        mRamCacheDim.clear();
        mRamCacheKey.clear();
        mRamCacheUri.clear();
    }


    /**
     * Key pairing an id with a size; equals and hashCode both accept null fields and agree, so it
     * works as the key type of mRamCacheKey.
     */
    private static class VDOKey{
        private final Id uri;
        private final Dimension dim;
        public VDOKey(Id uri, Dimension dim){
            this.uri=uri;
            this.dim=dim;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((dim == null) ? 0 : dim.hashCode());
            result = prime * result + ((uri == null) ? 0 : uri.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            VDOKey other = (VDOKey) obj;
            if (dim == null) {
                if (other.dim != null)
                    return false;
            } else if (!dim.equals(other.dim))
                return false;
            if (uri == null) {
                if (other.uri != null)
                    return false;
            } else if (!uri.equals(other.uri))
                return false;
            return true;
        }


    }

    //
    // Result classes
    //

    public class GetImageRes {
        /**
         * getImage sets either the bitmap or the error, never both.
         */
        public final IBitmap bitmap;
        public final Throwable errorsIfAny;

        public GetImageRes(IBitmap bitmap, Throwable errors) {
            this.bitmap = bitmap;
            this.errorsIfAny = errors;
        }

    }


}
