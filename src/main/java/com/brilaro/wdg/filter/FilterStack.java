package com.brilaro.wdg.filter;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;

import java.util.List;

import std.datasource.AccessId;
import std.datasource.DTO;

/**
 * Runs a chain of filters over a bitmap. The stack knows the origin of the bitmap, the image of
 * a data source or only its size, and keeps one context whose pooled bitmaps serve all runs until
 * destroy().
 */
public class FilterStack {
    private final AccessId mSource;
    private final DTO mDto;
    private final Dimension mOriginDimension;
    @SuppressWarnings("rawtypes")
    private final FilterContext mContext = new FilterContext(this);
    private boolean mDestroyed;

    private FilterStack(AccessId source, DTO dto, Dimension originDimension) {
        mSource = source;
        mDto = dto;
        mOriginDimension = originDimension;
    }

    /**
     * The filters may read the original image of the data source.
     */
    public static FilterStack createWithOrigin(AccessId source, DTO dto) {
        return new FilterStack(source, dto, null);
    }

    /**
     * The filters only know the size of the original image.
     */
    public static FilterStack createWithOriginDimension(Dimension dimension) {
        return new FilterStack(null, null, dimension);
    }

    public void run(List<FilterSettings> settings, IBitmap srcDst) {
        run(settings, 0, settings.size(), srcDst);
    }

    /**
     * Applies the settings from index from (inclusive) to to (exclusive), in order. An interrupted
     * run stops before the next filter. A filter's failure comes back unchecked, as the callers
     * run the stack inside their drawing code.
     */
    @SuppressWarnings("unchecked")
    public synchronized void run(List<FilterSettings> settings, int from, int to, IBitmap srcDst) {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
        for (int i = from; i < to && i < settings.size(); i++) {
            FilterSettings s = settings.get(i);
            mContext.reset(mSource, mDto, mOriginDimension, srcDst, s);
            if (mContext.isInterrupted()) {
                throw new IllegalStateException("filter run interrupted", new InterruptedException());
            }
            ImageFilterFactory.Filter filter = ImageFilterFactory.getFilter(s.filterId().get());
            try {
                filter.apply(mContext, srcDst);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("filter " + s.filterId().get() + " failed", e);
            }
        }
    }

    /**
     * Lets a running filter stop at its next check.
     */
    public void interrupt() {
        mContext.interrupt();
    }

    /**
     * A filter may read the origin only while it works on a bitmap that has not been destroyed.
     */
    void checkOriginValidity(IBitmap currentSrcDst) {
        if (mDestroyed || currentSrcDst == null || currentSrcDst.isDestroyed()) {
            throw new IllegalStateException("the origin is not valid anymore");
        }
    }

    /**
     * Destroys all bitmaps the filters created through the context.
     */
    public synchronized void destroy() {
        mDestroyed = true;
        mContext.destroy();
    }
}
