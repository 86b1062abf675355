package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.FeaturesWDG;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.brilaro.core.lang.Hashable;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Result;
import std.datasource.DSHandle;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * How an image is shown in a box of a given size: decoded at a scale and, if the look has a
 * drawer, drawn by it with its configuration into a bitmap of the box size. execute() loads the
 * image of a data source in that look.
 *
 * @param <C> the configuration of the drawer
 */
public class BitmapLookAndFeel<C extends Hashable> {
    /**
     * Image infos of recently shown images, so that each image is probed once.
     */
    private static final InfoCache<Id, ImageInfo> sInfoCache = new InfoCache<>(64,
            Scalar.UnitTime.time(5.0, Scalar.UnitTime.MINUTES));

    /**
     * Options of a load; no option is defined yet.
     */
    public enum LoadFlag {
    }

    public enum BitmapResultState {
        Ok,
        /**
         * Loading failed while a sloppy match was allowed.
         */
        SloppyDecErr,
        Failed,
        Cancelled
    }

    /**
     * Decodes an image of a data source at a scale.
     */
    public interface BitmapLoader {
        Result<IBitmap, DecErr> load(IGraphics graphics, DSHandle source, Id id, Scale scale);

        /**
         * @return true if a result of another size than asked may be used
         */
        boolean isSloppy();
    }

    private final IGraphics mGraphics;
    private final int mWidth;
    private final int mHeight;
    private final Scale mScale;
    private final BitmapDrawer<C> mDrawer;
    private final C mConfig;

    /**
     * @param drawer null to deliver the decoded bitmap as it is
     */
    BitmapLookAndFeel(IGraphics graphics, int width, int height, Scale scale, BitmapDrawer<C> drawer, C config) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("bad size " + width + "x" + height);
        }
        mGraphics = graphics;
        mWidth = width;
        mHeight = height;
        mScale = scale;
        mDrawer = drawer;
        mConfig = config;
    }

    public IGraphics getGraphics() {
        return mGraphics;
    }

    public C getConfig() {
        return mConfig;
    }

    /**
     * Loads the image and brings it into this look. Failures are reported in the result.
     */
    public AdvancedBitmapResult execute(DSHandle source, Id id, BitmapLoader loader) {
        if (Thread.currentThread().isInterrupted()) {
            return new AdvancedBitmapResult(BitmapResultState.Cancelled, null, Collections.emptyList());
        }
        if (sInfoCache.get(id) == null) {
            if (FeaturesWDG.PrintBitmapLookAndFeelCacheMisses.isActive()) {
                LoggerFactory.getLogger(getClass()).info("image info cache miss for {}", id);
            }
            Result<ImageInfo, DecErr> r = UtilBitmap.decodeInfo(mGraphics, source, id);
            if (r.hasErr()) {
                return failed(loader, r.getErr());
            }
            sInfoCache.add(id, r.get());
        }
        Result<IBitmap, DecErr> decoded = loader.load(mGraphics, source, id, mScale);
        if (decoded.hasErr()) {
            return failed(loader, decoded.getErr());
        }
        IBitmap bmp = decoded.get();
        if (mDrawer == null) {
            return new AdvancedBitmapResult(BitmapResultState.Ok, bmp, Collections.emptyList());
        }
        IBitmap dst = mGraphics.createBitmap(mWidth, mHeight);
        try {
            mDrawer.onPrepareDraw(mWidth, mHeight, mConfig, bmp);
            mDrawer.onDraw(dst, mConfig, bmp);
        } catch (Exception e) {
            dst.destroy();
            return failed(loader, new DecErr(DecErrType.Decoding, id, "cannot draw " + id, e));
        } finally {
            bmp.destroy();
        }
        return new AdvancedBitmapResult(BitmapResultState.Ok, dst, Collections.emptyList());
    }

    private static AdvancedBitmapResult failed(BitmapLoader loader, DecErr err) {
        return new AdvancedBitmapResult(loader.isSloppy() ? BitmapResultState.SloppyDecErr : BitmapResultState.Failed, null,
                Collections.singletonList(err));
    }

    /**
     * The bitmap of a load, or the errors why there is none.
     */
    public static final class AdvancedBitmapResult {
        private final BitmapResultState mState;
        private final IBitmap mBitmap;
        private final List<DecErr> mErrors;

        AdvancedBitmapResult(BitmapResultState state, IBitmap bitmap, List<DecErr> errors) {
            mState = state;
            mBitmap = bitmap;
            mErrors = errors;
        }

        /**
         * A failed result for errors of the data source.
         */
        public static AdvancedBitmapResult failedDS(List<DSErr> errors) {
            List<DecErr> errs = new ArrayList<>();
            for (DSErr e : errors) {
                errs.add(DecErr.fromDataSource(e));
            }
            return new AdvancedBitmapResult(BitmapResultState.Failed, null, errs);
        }

        public BitmapResultState getState() {
            return mState;
        }

        public Optional<IBitmap> getBitmap() {
            return Optional.some(mBitmap);
        }

        public List<DecErr> getDecoderError() {
            return mErrors;
        }
    }
}
