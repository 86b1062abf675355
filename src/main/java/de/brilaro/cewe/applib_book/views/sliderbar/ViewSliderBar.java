/*
 * A horizontal slider built as a ViewGroup with three children: a background bar stretched along
 * the bottom, a thumb, and a tooltip view supplied by the adapter. setAdapter must be called
 * before the first measure, since onMeasure reads the adapter count and measures the tooltip.
 * onMeasure derives the pixel spacing between positions, and layoutChildren places the thumb from
 * the current position and keeps the tooltip above the finger, held inside the view's width. A
 * touch on the bar or thumb starts seeking, and each event turns its x coordinate into a position
 * through setPosition, which clamps it, notifies the listener and asks the adapter for an updated
 * tooltip.
 */
package de.brilaro.cewe.applib_book.views.sliderbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.Tileable;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.book.R;

public class ViewSliderBar extends ViewGroup implements ISliderBar {
    private final boolean DEBUG = false;

    private View mThumb;
    private View mTooltip;
    private SliderBarBackground mBackground;
    private ISliderBarAdapter mAdapter;
    /**
     * Selected item index, kept within 0 to count minus 1 by setPosition.
     */
    private int mPosition;
    /**
     * Separate from the View padding; the left and right values inset the track in the position
     * math and in the background drawing.
     */
    private int mPaddingInnerTop, mPaddingInnerBottom, mPaddingInnerLeft, mPaddingInnerRight;
    public boolean mShownLegend = false;
    private int mOrientation, mSlideMode;
    /**
     * Pixel distance between two adjacent positions, recomputed on every measure pass.
     */
    float mSpacePerItem;
    private ISliderBarListener mListener;
    /**
     * True from an accepted down event until up or cancel, so moves above the bar still drive the
     * slider.
     */
    private boolean mSeeking;
    private int mThumbMaxSizeHeight;
    private int mSolidSizeHeight;
    /**
     * Extra horizontal inset at both ends of the track, added on top of the inner padding.
     */
    private int mThumbOffset;
    /**
     * Last touch y, used to place the tooltip vertically.
     */
    private int mLastY;
    /**
     * Gap kept between the touch point and the tooltip's bottom edge.
     */
    private int mFingerOffset;

    public ViewSliderBar(Context context) {
        super(context);

        int i = UIProperties.dipToPix(10);
        setPaddingInner(i, 0, i, 0);

        mSolidSizeHeight = UIProperties.dipToPix(40);
        mThumbMaxSizeHeight = UIProperties.dipToPix(40);
        mThumbOffset = UIProperties.dipToPix(10);
        mFingerOffset = UIProperties.dipToPix(55);

        // slider background
        mBackground = new SliderBarBackground(context);
        // The background is added before the thumb, so the thumb draws above it; the tooltip,
        // added later in setAdapter, draws above both.
        addView(mBackground);

        mPosition = 0;

        mThumb = new Thumb(context);
        addView(mThumb);
    }

    public int getSolidSizeHeight() {
        return mSolidSizeHeight;
    }

    public void setPaddingInner(int left, int top, int right, int bottom) {
        mPaddingInnerLeft = left;
        mPaddingInnerTop = top;
        mPaddingInnerRight = right;
        mPaddingInnerBottom = bottom;
    }

    public int getPaddingInnerLeft() {
        return mPaddingInnerLeft;
    }

    public int getPaddingInnerTop() {
        return mPaddingInnerTop;
    }

    public int getPaddingInnerRight() {
        return mPaddingInnerRight;
    }

    public int getPaddingInnerBottom() {
        return mPaddingInnerBottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void setAdapter(ISliderBarAdapter adapter) {
        mAdapter = adapter;
        // Removing the old tooltip when the adapter changes keeps exactly one tooltip child.
        if (mTooltip != null)
            removeView(mTooltip);
        mTooltip = mAdapter.getPositionView(mPosition, null);
        mTooltip.setClickable(false); // tooltip transparent for taps
        addView(mTooltip);
        // The tooltip stays hidden until a touch on the bar or thumb begins.
        mTooltip.setVisibility(GONE);
    }

    @Override
    public void setSliderPosition(int position, int slideMode) {
        // uninteresting for us
    }

    @Override
    public void setOrientation(int orientation) throws IllegalArgumentException {
        mOrientation = orientation;
    }

    @Override
    public void setSlideSnapping(int mode) {
    }

    @Override
    public void setListener(ISliderBarListener listener) {
        mListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // background is bottom aligned
        int y = getMeasuredHeight() - mBackground.getMeasuredHeight();
        // The background spans the measured width starting at the left edge.
        mBackground.layout(0, y, mBackground.getMeasuredWidth() + 0, y + mBackground.getMeasuredHeight());

        layoutChildren();
    }

    private void layoutChildren() {
        int h = mThumb.getMeasuredHeight();

        // Centres the thumb vertically inside the bar area at the bottom. For a height of 120, a
        // 40 px bar and a 30 px thumb: 20 - 15 + 80 = 85, so the thumb spans 85 to 115 inside the
        // bar's 80 to 120.
        int thumbTop = mSolidSizeHeight / 2 - (h / 2) + ((this.getHeight() - mSolidSizeHeight));
        // The track point is the position times the spacing plus both insets; subtracting half the
        // maximum thumb size centres a full-size thumb on it. With spacing 50, position 3, padding
        // 10, offset 10 and a 40 px maximum: 150 + 10 + 10 - 20 = 150.
        int leftThumb = (int) (mSpacePerItem * mPosition) + getPaddingInnerLeft() + mThumbOffset - mThumbMaxSizeHeight / 2;
        mThumb.layout(leftThumb, thumbTop, leftThumb + mThumb.getMeasuredWidth(), thumbTop + h);

        // tooltip is always horizontally centered on the thumb
        int leftTooltip = leftThumb + (mThumb.getWidth() / 2 - mTooltip.getMeasuredWidth() / 2);
        int rightTooltip = leftTooltip + mTooltip.getMeasuredWidth();

        // move tooltip left if its right end goes beyond screen
        if (rightTooltip > getWidth()) {
            // For example, a tooltip ending at 530 in a 500 px view is moved 30 px to the left.
            int move = rightTooltip - getWidth();
            leftTooltip -= move;
            rightTooltip -= move;
        }
        else if (leftTooltip < 0) { // or right if its left border goes beyond screen
            leftTooltip = 0;
            rightTooltip = mTooltip.getMeasuredWidth();
        }

        // tooltip moves with the user's finger
        int top = mLastY - mTooltip.getMeasuredHeight() - mFingerOffset;

        mTooltip.layout(leftTooltip, top, rightTooltip, top + mTooltip.getMeasuredHeight());

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Both thumb dimensions are capped at mThumbMaxSizeHeight.
        int wSpec = MeasureSpec.makeMeasureSpec(mThumbMaxSizeHeight, MeasureSpec.AT_MOST);
        int hSpec = MeasureSpec.makeMeasureSpec(mThumbMaxSizeHeight, MeasureSpec.AT_MOST);
        mThumb.measure(hSpec, wSpec);

        // The background gets the full width spec and exactly mSolidSizeHeight in height.
        hSpec = MeasureSpec.makeMeasureSpec(mSolidSizeHeight, MeasureSpec.EXACTLY);
        mBackground.measure(widthMeasureSpec, hSpec);

        // The tooltip may use at most the height above the bar and whatever width it wants.
        int hSpecTooltip = MeasureSpec.makeMeasureSpec(height - mBackground.getMeasuredHeight(), MeasureSpec.AT_MOST);
        int wSpecTooltip = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mTooltip.measure(wSpecTooltip, hSpecTooltip);

        // horizontal space between two adjacent positions
        mSpacePerItem = (float) (width - (getPaddingInnerLeft() + getPaddingInnerRight() + mThumbOffset + mThumbOffset))
                / (float) (mAdapter.getCount() - 1);

        // Takes the spec sizes whatever their mode.
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // check whether tap in background or thumb, if not, return false
            if (!(mBackground.getLeft() <= x && x <= mBackground.getLeft() + mBackground.getWidth() && mBackground.getTop() <= y
                    && y <= mBackground.getTop() + mBackground.getHeight())
                    && !(mThumb.getLeft() <= x && x <= mThumb.getLeft() + mThumb.getWidth() && mThumb.getTop() <= y
                            && y <= mThumb.getTop() + mThumb.getHeight()))
                return false;
            mTooltip.setVisibility(VISIBLE);
            mLastY = y;
            mSeeking = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mTooltip.setVisibility(GONE);
            if (mListener != null)
                mListener.onSliderStopTrackingTouch(this);
            mSeeking = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mLastY = y;
            // Relayout is needed only while the tooltip shows, so it follows the finger
            // vertically.
            if (mTooltip.getVisibility() == VISIBLE) {
                requestLayout();
            }
        }

        // ignore touches above the bar unless the user is already seeking
        if (!mSeeking && y < mBackground.getTop())
            return false;
        float xPos = event.getX();
        // With x 300, padding 10, offset 10 and spacing 115: 280 / 115 = 2.43, rounded to position
        // 2; values outside the range are clamped by setPosition.
        setPosition(Math.round(((int) xPos - getPaddingInnerLeft() - mThumbOffset) / mSpacePerItem), true);
        return true;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public void setPosition(int position) {
        setPosition(position, false);
    }

    public void setPosition(int position, boolean fromUser) {
        // Setting the current position again does nothing: no listener call and no layout.
        if (position != mPosition) {
            // check for valid values
            int count = mAdapter.getCount();
            // For example, with 5 items a position of 7 becomes 4 and -2 becomes 0.
            if (position >= count) {
                position = count - 1;
            } else if (position < 0) {
                position = 0;
            }
            // inform listener about changes
            if (mListener != null)
                mListener.onSliderChanged(this, mPosition, position, fromUser);
            mPosition = position;

            View old = mTooltip;
            // The adapter may update and return the old view or return a new one.
            mTooltip = mAdapter.getPositionView(mPosition, old);

            // if the adapter returned a different view, replace the old tooltip
            if (old != mTooltip) {
                removeView(old);
                mTooltip.setClickable(false); // tooltip transparent for taps
                // The new tooltip takes over the old one's visibility, so a drag in progress keeps
                // the tooltip shown.
                mTooltip.setVisibility(old.getVisibility());
                addView(mTooltip);
            }

            // Lays out directly with the existing measurements so the thumb moves at once, without
            // waiting for a new layout pass.
            layoutChildren();
        }
    }

    /**
     * Background with horizontal stretching bitmap, using three bitmaps: fixed left,fixed right, and stretching center
     */
    private class SliderBarBackground extends View {
        /**
         * The three bitmaps are decoded once, when the background is created.
         */
        private Bitmap mBmp;
        private Bitmap mBmpLeft;
        private Bitmap mBmpRight;

        public SliderBarBackground(Context context) {
            super(context);
            mBmp = BitmapFactory.decodeResource(getResources(), R.drawable.global_sliderbar_bg_middle);
            mBmpLeft = BitmapFactory.decodeResource(getResources(), R.drawable.global_sliderbar_bg_left);
            mBmpRight = BitmapFactory.decodeResource(getResources(), R.drawable.global_sliderbar_bg_right);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The scale maps the middle bitmap's height to the view height. With a 40 px view and
            // a 20 px middle bitmap the scale is 2, so a 12 px wide left cap is drawn 24 px wide.
            float scale = (float) getHeight() / mBmp.getHeight();
            int heightScaled = (int) (mBmpLeft.getHeight() * scale);

            // The track width between the inner paddings; the middle piece gets what remains after
            // both caps. With width 500, padding 10 and 24 px caps, the middle runs from 34 to 466
            // and the right cap from 466 to 490.
            int widthBody = getWidth() - getPaddingInnerLeft() - getPaddingInnerRight();
            int left = getPaddingInnerLeft();
            int right = 0;

            right = (int) (left + mBmpLeft.getWidth() * scale);
            Tileable.stretchHorStretchVer(mBmpLeft, canvas, left, 0, right, heightScaled, null);

            left = right;
            right = (int) (right + widthBody - mBmpLeft.getWidth() * scale - mBmpRight.getWidth() * scale);
            Tileable.stretchHorStretchVer(mBmp, canvas, left, 0, right, heightScaled, null);

            left = right;
            right = (int) (right + mBmpRight.getWidth() * scale);
            Tileable.stretchHorStretchVer(mBmpRight, canvas, left, 0, right, heightScaled, null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the spec sizes, which the slider sets to the full width and exactly the bar
            // height.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    }
}
