/*
 * Base for list-style modular layouts: it turns measure specs into a measured size, using content
 * sizes that subclasses cache in cacheSizes. measure checks that the gravity suits the measure
 * modes and refreshes the caches when the adapter has items. It then derives mWidth and mHeight
 * from each spec mode, and getMeasuredWidth and getMeasuredHeight return them. Subclasses keep
 * mCachedWidth and mCachedHeight current through onChildSizeChanged when a child's size moves.
 * Layout params come from an optional creator callable or default to wrap-content, and are
 * attached to views lazily by getLayoutParams.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;

import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

import java.util.concurrent.Callable;

abstract public class MLList extends MLBasic<MLListLayoutParams>
{
    /**
     * Optional factory for child layout params; when null, createLayoutParams falls back to
     * wrap-content in both directions.
     */
    private Callable<MLListLayoutParams> mLayoutCreator;
    /**
     * Total content size cached by cacheSizes, without outer padding; clear resets both to 0.
     */
    int mCachedWidth = 0;
    int mCachedHeight = 0;
    protected int mWidth = 0;
    protected int mHeight = 0;
    /**
     * Gap placed between neighbouring items, not before the first or after the last.
     */
    protected int mPaddingInner = 0;

    private boolean mRecreateSizeCache = true;

    MLList(ModularViewGroup container)
    {
        super(container);
    }

    @Override
    public void clear()
    {
        super.clear();
        mCachedWidth = 0;
        mCachedHeight = 0;
    }

    /**
     * Called from measure with the size left after outer padding, and only when the adapter has
     * items; it must leave mCachedWidth and mCachedHeight up to date.
     */
    abstract protected void cacheSizes(int widthSize, int heightSize);

    /**
     * Default accepts every gravity; measure throws before changing any state when an override
     * returns false.
     */
    protected boolean isGravitySupportedWithMeasureModes(int gravity, int widthMode, int heightMode)
    {
        return true;
    }

    @Override
    public void measure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Space for content once the outer padding is taken off; the AT_MOST and UNSPECIFIED
        // branches add the padding back.
        final int widthAvailable = MeasureSpec.getSize(widthMeasureSpec) - mPaddingLeft - mPaddingRight;
        final int heightAvailable = MeasureSpec.getSize(heightMeasureSpec) - mPaddingTop - mPaddingBottom;

        if (!isGravitySupportedWithMeasureModes(mGravity, widthMode, heightMode))
        { throw new IllegalStateException("Gravity mode (" + mGravity + ") is not supported with current measure modes"); }

        mWidth = -1;
        mHeight = -1;

        // With an empty adapter the caches keep their last values, which are 0 after clear.
        if (!mMVG.getAdapter().isEmpty())
        {
            cacheSizes(widthAvailable, heightAvailable);
        }

        if (widthMode == MeasureSpec.EXACTLY)
        {
            mWidth = widthAvailable;
        }
        else if (widthMode == MeasureSpec.AT_MOST)
        {

            // Content narrower than the limit shrinks the view: limit 500 with padding 10+10 gives
            // 480 available, so cached 300 yields min(480, 300) + 20 = 320.
            mWidth = Math.min(widthAvailable, mCachedWidth) + mPaddingLeft + mPaddingRight;
        }
        else
        {
            mWidth = mCachedWidth + mPaddingLeft + mPaddingRight;
        }

        if (heightMode == MeasureSpec.EXACTLY)
        {
            mHeight = heightAvailable;
        }
        else if (heightMode == MeasureSpec.AT_MOST)
        {
            mHeight = Math.min(heightAvailable, mCachedHeight) + mPaddingTop + mPaddingBottom;
        }
        else
        {
            mHeight = mCachedHeight + mPaddingTop + mPaddingBottom;
        }
    }


    public void setLayoutCreator(Callable<MLListLayoutParams> layoutCreator)
    {
        mLayoutCreator = layoutCreator;
    }

    @Override
    public MLListLayoutParams createLayoutParams()
    {
        if (mLayoutCreator == null)
        {
            return new MLListLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        else
        {
            try
            {
                return mLayoutCreator.call();
            }
            catch (Exception e)
            {
                // Checked exceptions from the callable are rethrown unchecked, so callers see a
                // RuntimeException with the cause attached.
                throw new RuntimeException(e);
            }
        }
    }


    @Override
    public MLListLayoutParams getLayoutParams(View v)
    {
        MLListLayoutParams lp = null;
        // Only params of the list's own type are reused; any other params on the view are replaced
        // by fresh ones, which are attached to the view so later calls find them.
        if ((v.getLayoutParams() != null) && (v.getLayoutParams() instanceof MLListLayoutParams))
        {
            lp = (MLListLayoutParams) v.getLayoutParams();
        }
        if (lp == null)
        {
            lp = createLayoutParams();
            v.setLayoutParams(lp);
        }

        return lp;
    }


    /**
     * Moves the cached totals by the difference only: cached 300 with a child going from 100 to
     * 120 gives 320. It also raises the inherited size-changed flag.
     */
    protected void onChildSizeChanged(int oldWidth, int oldHeight, int newWidth, int newHeight)
    {
        mCachedWidth = mCachedWidth - oldWidth + newWidth;
        mCachedHeight = mCachedHeight - oldHeight + newHeight;
        mSizedChanged = true;
    }

    /**
     * Value from the last measure call, or 0 before any measure.
     */
    @Override
    public int getMeasuredWidth()
    {
        return mWidth;
    }

    @Override
    public int getMeasuredHeight()
    {
        return mHeight;
    }

    public void setPaddingInner(int paddingInner)
    {
        mPaddingInner = paddingInner;
    }

    public int getPaddingInner()
    {
        return mPaddingInner;
    }


    @Override
    public void setViewRect(int left, int top, int right, int bottom, float scale)
    {
        int xInset = 0;
        int yInset = 0;

        super.setViewRect(left + xInset, top + yInset, right + xInset, bottom + yInset, scale);
    }

}
