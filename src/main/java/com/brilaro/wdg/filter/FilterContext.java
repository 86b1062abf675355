package com.brilaro.wdg.filter;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.skia.SkiaGraphics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import std.Result;
import std.datasource.AccessId;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;

/**
 * @param <E> the settings type.
 */
public class FilterContext<E extends FilterSettings> {
  /**
   * Holds the per-run state of a filter. It pools the bitmaps it creates so later runs can reuse
   * them.
   */
  private FilterStack mStack;
  private AccessId mDataSource;
  private DTO mSourceDTO;
  private IBitmap mCurrentSrcDst;
  private E mSettings;
  private List<IBitmap> mAvailableBitmaps; // this ones are currently available for reuse
  private List<IBitmap> mAllBitmaps; // all bitmaps created by this context
  private Dimension mOriginDimensions;
  private boolean mSimulatedOrigin;
  /**
   * Volatile, so an interrupt() from another thread is seen by the thread running the filter.
   */
  private volatile boolean interrupted;
  private Origin mOrigin;


  FilterContext(FilterStack pStack) {
    mStack = pStack;
    mAvailableBitmaps = new ArrayList<>();
    mAllBitmaps = new ArrayList<>();
    mOrigin = new Origin();
    mOriginDimensions = new Dimension(0, 0);
  }

  public E getSettings() {
    return mSettings;
  }

  public Origin getOrigin() {
    // a real (not simulated) origin has to be validated by the stack
    if (!mSimulatedOrigin) {
      mStack.checkOriginValidity(mCurrentSrcDst);
    }

    return mOrigin;
  }

  /**
   * Returns a copy of pBitmap. It reuses a pooled bitmap only when width, height and pixel format
   * all match. New copies stay owned by this context until destroy().
   */
  public IBitmap copy(IBitmap pBitmap) {

    // check if any available bitmap matches dimensions and format
    for (int i = 0; i < mAvailableBitmaps.size(); i++) {
      IBitmap tmp = mAvailableBitmaps.get(i);
      if (tmp.getWidth() == pBitmap.getWidth() && tmp.getHeight() == pBitmap.getHeight() && tmp.getPixelFormat() == pBitmap.getPixelFormat()) {
        // Removed from the pool so the same bitmap is not handed out twice before the next reset.
        mAvailableBitmaps.remove(i);
        UtilBitmap.copy(pBitmap, tmp);
        return tmp;
      }
    }

    // otherwise copy a new one
    IBitmap dst = UtilBitmap.copy(pBitmap);
    mAllBitmaps.add(dst);
    return dst;

  }

  void reset(AccessId pSrc, DTO pDto, Dimension pOriginDimensions, IBitmap pCurrentSrcDst, E pSettings) {
    mCurrentSrcDst = pCurrentSrcDst;
    mSettings = pSettings;
    mAvailableBitmaps.clear();
    // Every bitmap this context created becomes available again, except destroyed ones, which
    // leave the pool entirely.
    for (Iterator<IBitmap> it = mAllBitmaps.iterator(); it.hasNext(); ) {
      IBitmap next = it.next();
      if (next.isDestroyed()) {
        it.remove();
      } else {
        mAvailableBitmaps.add(next);
      }
    }

    mDataSource = pSrc;
    mSourceDTO = pDto;
    mOriginDimensions = pOriginDimensions;
    mSimulatedOrigin = pSrc == null || mSourceDTO == null; // if one of both is null, then it is a simulated origin
    // Dimensions are looked up only when none were given and a DTO exists. With a null DTO they
    // stay null.
    if (mOriginDimensions == null && pDto != null) {
      // we know the DTO but not the dimensions, therefore we read them now
      Result r = pDto.get(DTPixelRotatedDimension.class);
      if (r.isOk()) {
        DTPixelRotatedDimension.Dimension dim = (DTPixelRotatedDimension.Dimension) r.get();
        mOriginDimensions = new Dimension(dim.getWidth(), dim.getHeight());
      } else {
        // Fallback: the bitmap info is decoded through Skia with no load flags. A failure here
        // aborts the reset.
        Result<ImageInfo, DecErr> r2 = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), pSrc,
            pDto.get(DTId.class).get(), new BitmapLookAndFeel.LoadFlag[0]);
        if (r2.hasErr()) {
          throw new RuntimeException("Cannot get bitmap-dimensions of " + pDto.toString());
        }
        mOriginDimensions = r2.get().getRotatedSize();
      }

    }
  }

  void destroy() {
    // This also destroys bitmaps already returned to callers by copy().
    for (IBitmap bitmap : mAllBitmaps) {
      bitmap.destroy();
    }
    mAllBitmaps.clear();
    mAvailableBitmaps.clear();
    mDataSource = null;
    mSourceDTO = null;
    mCurrentSrcDst = null;
  }

  void interrupt() {
    interrupted = true;
  }

  public boolean isInterrupted() {
    // The current thread's interrupt flag is only read, not cleared, so repeated calls give the
    // same answer.
    return interrupted || Thread.currentThread().isInterrupted();
  }

  /**
   * A view on the enclosing context's fields. Its values change with every reset and become null
   * after destroy().
   */
  public class Origin {
    private Origin() {
    }

    @SuppressWarnings("Java8MapApi")
    public DTO getSourceDataObject() {
      return mSourceDTO;
    }

    @SuppressWarnings("Java8MapApi")
    public AccessId getSourceAccess() {
      return mDataSource;
    }

    @SuppressWarnings("Java8MapApi")
    @Deprecated
    public Dimension getDimension() {
      return mOriginDimensions;
    }
  }

}
