/*
 * Draws a tile of up to four icon child views above a text label, with a loading spinner, a
 * selection mark and an error info button. Icons are created lazily through getIco, which calls
 * the subclass's createIco. onMeasure measures the text first, then sizes the icons from the
 * height left over. It also computes where the selection and spinner bitmaps go. onLayout then
 * places the icons according to how many exist, with the text at the bottom and the info button
 * centred. The State value decides whether the spinner is drawn and whether the info button shows;
 * clicking the button opens a dialog for the stored error.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.core.math.UtilMath;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import std.Err;
import std.Optional;

/**
 * Keep in mind, that we call height getTextViewHeight for the text HEIGHT and getMeasuredHeight() for the view height
 */
public abstract class ViewIcosText<Ico extends View> extends ViewGroup implements DnDAbleView {
    /**
     * Shared by every instance; decoded once by the first constructor and never reset. onMeasure
     * sizes it and drawLoadingAndSelection draws it while the state is LOADING.
     */
    private static Bitmap mBitmapLoading;
    /**
     * Shared fallback for mBitmapSelection, also restored when setBitmapSelection receives null.
     */
    private static Bitmap mDefaultBitmapSelection;
    /**
     * Recomputed on every onLayout. getIconRect returns this same instance, so a caller holding it
     * sees later layouts.
     */
    private final Rect mIconRect = new Rect();
    /**
     * The three rects are filled in onMeasure and only read when drawing, so they are stale until
     * the first measure pass.
     */
    protected Rect mDstSelection = new Rect();
    protected Rect mSrcLoading = new Rect();
    protected Rect mDstLoading = new Rect();
    private List<Ico> mIcos;
    private boolean mIsSelected;
    /**
     * Part of the selection bitmap to draw; the whole bitmap unless setBitmapSelection was given
     * bounds.
     */
    private Rect mSrcSelection;
    private TextView mViewText;
    private State mState = State.EMPTY;
    private Bitmap mBitmapSelection;
    private ImageButton mInfoBtn;
    /**
     * Null until setStateError runs, and then it holds only the latest error.
     */
    private List<Err> mError;


    /**
     * Vertical gap between the icon area and the text.
     */
    private int mPaddingIconText = UIProperties.dipToPix(1.0f);
    /**
     * Gap between neighbouring icons in the two-, three- and four-icon arrangements.
     */
    private final int mPaddingInBetween=UIProperties.dipToPix(1.0f);

    public ViewIcosText(Context context, int lines) {
        super(context);
        setBackgroundDrawable(StaticResourceCache.getDrawable(getContext(),R.drawable.image_text_background));

        // A ViewGroup skips onDraw by default; without this the pre-M path in onDraw would never
        // draw the spinner or selection.
        setWillNotDraw(false);


        mIcos = new ArrayList<>();

        mViewText = new TextView(context);
        mViewText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mViewText.setLines(lines);
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mViewText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        }
        addView(mViewText);

        // getMaxLines exists only from Jelly Bean on, so older versions always get a single line.
        // Newer versions get one only when lines is at most 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mViewText.setSingleLine();
        } else {
            if (lines <= 1 || mViewText.getMaxLines() <= 1) {
                mViewText.setSingleLine();
            }
        }

        // Lazy static decode using the first caller's resources; later instances reuse the bitmap.
        if (mDefaultBitmapSelection == null) {
            mDefaultBitmapSelection = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_selection);
        }
        mBitmapSelection = mDefaultBitmapSelection;

        if (mBitmapLoading == null) {
            mBitmapLoading = BitmapFactory.decodeResource(context.getResources(), R.drawable.spinner_76_inner_holo);
        }
        mSrcSelection = new Rect(0, 0, mBitmapSelection.getWidth(), mBitmapSelection.getHeight());
        mInfoBtn = new AppCompatImageButton(context);

        mInfoBtn.setBackgroundDrawable(StaticResourceCache.getDrawable(getContext(),R.drawable.viewimage_btn_info));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mInfoBtn.setForegroundGravity(Gravity.CENTER);
        }

        mInfoBtn.setVisibility(GONE);
        mInfoBtn.setAlpha(0.9f);
        // Added after the text so it draws above it; getIco re-raises it whenever an icon is
        // added.
        addView(mInfoBtn);

        // Shows only the first stored error, and only while in ERROR state with a non-empty list.
        mInfoBtn.setOnClickListener((v)->{
            if (mState == State.ERROR && mError != null && mError.size() > 0) {
                Dlg.fixShowError(getContext(), mError.get(0), Optional.none());
            }
        });


    }

    /**
     * Returns 0 for a hidden text view so measure and layout hand its height to the icons.
     */
    private int getTextViewWidth() {
        if (mViewText.getVisibility() == VISIBLE) {
            return mViewText.getMeasuredWidth();
        }
        return 0;
    }

    private int getTextViewHeight() {
        if (mViewText.getVisibility() == VISIBLE) {
            return mViewText.getMeasuredHeight();
        }
        return 0;
    }

    /**
     * Returns early on an unchanged value to avoid a needless redraw; the flag only controls the
     * selection overlay.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected == mIsSelected) {
            return;
        }

        mIsSelected = selected;
        invalidate();

    }

    public int getIcoCount() {
        return mIcos.size();
    }

    public void disableViewText() {
        mViewText.setVisibility(GONE);
    }

    /**
     * Icons are bottom-aligned just above the text. For one icon with height 200, text 40, icon
     * 150, bottom padding 5 and a 3px gap, y = 200-40-150-5-3 = 2.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        switch (mIcos.size()) {
            case 1:
                // layout at bottom center
                View icoView = mIcos.get(0);
                int x = getMeasuredWidth() / 2 - icoView.getMeasuredWidth() / 2;
                int y = getMeasuredHeight() - getTextViewHeight() - icoView.getMeasuredHeight() - getPaddingBottom() - mPaddingIconText;
                mIconRect.set(x, y, x + icoView.getMeasuredWidth(), y + icoView.getMeasuredHeight());
                icoView.layout(x, y, x + icoView.getMeasuredWidth(), y + icoView.getMeasuredHeight());

                break;

            // Two icons side by side, centred as one block. With width 300, icons 70 wide and a
            // 3px gap, x = 150 - 143/2 = 79.
            case 2:
                View ico0 = mIcos.get(0);

                x = getMeasuredWidth() / 2 - (ico0.getMeasuredWidth() * 2 + mPaddingInBetween) / 2;
                y = getMeasuredHeight() - getTextViewHeight() - ico0.getMeasuredHeight() - getPaddingBottom() - mPaddingIconText;

                mIconRect.set(x, y, x + 2 * ico0.getMeasuredWidth() + mPaddingInBetween, y + ico0.getMeasuredHeight());

                ico0.layout(x, y, x + ico0.getMeasuredWidth(), y + ico0.getMeasuredHeight());


                x += ico0.getMeasuredWidth() + mPaddingInBetween;

                View ico1 = mIcos.get(1);
                ico1.layout(x, y, x + ico1.getMeasuredWidth(), y + ico1.getMeasuredHeight());
                break;

            // Icon 0 is measured full height, so icons 1 and 2, each half height, stack in the
            // right column beside it. That is why y moves down only for icon 2.
            case 3:
                View ico0_0 = mIcos.get(0);
                x = getMeasuredWidth() / 2 - (ico0_0.getMeasuredWidth() * 2 + mPaddingInBetween) / 2;
                y = getMeasuredHeight() - getTextViewHeight() - ico0_0.getMeasuredHeight() - getPaddingBottom() - mPaddingIconText;

                mIconRect.set(x, y, x + 2 * ico0_0.getMeasuredWidth() + mPaddingInBetween, y + ico0_0.getMeasuredHeight());


                ico0_0.layout(x, y, x + ico0_0.getMeasuredWidth(), y + ico0_0.getMeasuredHeight());

                x += ico0_0.getMeasuredWidth() + mPaddingInBetween;

                View ico1_0 = mIcos.get(1);
                ico1_0.layout(x, y, x + ico1_0.getMeasuredWidth(), y + ico1_0.getMeasuredHeight());

                y += ico1_0.getMeasuredHeight() + mPaddingInBetween;

                View ico2_0 = mIcos.get(2);
                ico2_0.layout(x, y, x + ico2_0.getMeasuredWidth(), y + ico2_0.getMeasuredHeight());


                break;

            // Two by two grid; y is lifted by two icon heights plus the gap so the bottom row ends
            // above the text.
            case 4:

                ico0_0 = mIcos.get(0);
                x = getMeasuredWidth() / 2 - (ico0_0.getMeasuredWidth() * 2 + mPaddingInBetween) / 2;
                y = getMeasuredHeight() - getTextViewHeight() - ico0_0.getMeasuredHeight() * 2 - mPaddingInBetween - getPaddingBottom() - mPaddingIconText;

                mIconRect.set(x, y, x +2* ico0_0.getMeasuredWidth() + mPaddingInBetween, y + 2*ico0_0.getMeasuredHeight() + mPaddingInBetween);


                ico0_0.layout(x, y, x + ico0_0.getMeasuredWidth(), y + ico0_0.getMeasuredHeight());

                x += ico0_0.getMeasuredWidth() + mPaddingInBetween;

                ico1_0 = mIcos.get(1);
                ico1_0.layout(x, y, x + ico1_0.getMeasuredWidth(), y + ico1_0.getMeasuredHeight());

                // The second row is re-centred from icon 1's width and starts one icon height plus
                // the gap lower.
                x = getMeasuredWidth() / 2 - (ico1_0.getMeasuredWidth() * 2 + mPaddingInBetween) / 2;
                y += ico1_0.getMeasuredHeight() + mPaddingInBetween;

                ico2_0 = mIcos.get(2);
                ico2_0.layout(x, y, x + ico2_0.getMeasuredWidth(), y + ico2_0.getMeasuredHeight());

                x += ico2_0.getMeasuredWidth() + mPaddingInBetween;

                View ico3_0 = mIcos.get(3);
                ico3_0.layout(x, y, x + ico3_0.getMeasuredWidth(), y + ico3_0.getMeasuredHeight());

                break;

            // Reached only with zero icons, because getIco caps the count at four. It lays out no
            // child and just reserves a centred square as tall as the space above the text.
            default:

                int width;
                int height;
                width = getMeasuredHeight() - getTextViewHeight() - getPaddingTop() - getPaddingBottom();
                height = width;

                x = getMeasuredWidth() / 2 - (width) / 2;
                y = getMeasuredHeight() - getTextViewHeight() - height - getPaddingBottom() - mPaddingIconText;

                mIconRect.set(x, y, x + width, y + height);


        }


        int viewtextX = getPaddingLeft();
        // The text sits at the bottom inside the padding, at its own measured width, which can be
        // zero when it is hidden.
        int viewtextY = getMeasuredHeight() - getTextViewHeight() - getPaddingBottom();
        mViewText.layout(viewtextX, viewtextY, viewtextX + getTextViewWidth(), viewtextY + getTextViewHeight());

        // Centred vertically in the area above the text; a hidden button is left unpositioned.
        int infobtnY = getPaddingTop() + (getMeasuredHeight() - getTextViewHeight() - getPaddingTop() - getPaddingBottom()) / 2 - mInfoBtn.getMeasuredHeight() / 2;
        int infobtnX = getPaddingLeft() + getMeasuredWidth() / 2 - mInfoBtn.getMeasuredWidth() / 2;
        if (mInfoBtn.getVisibility() == VISIBLE) {
            mInfoBtn.layout(infobtnX, infobtnY, infobtnX + mInfoBtn.getMeasuredWidth(), infobtnY + mInfoBtn.getMeasuredHeight());
        }

    }

    public void setTextPadding(int left, int top, int right, int bottom) {
        mViewText.setPadding(left, top, right, bottom);


    }

    protected Rect getIconRect() {
        return mIconRect;
    }

    /**
     * Indices of 4 or more throw. Missing icons up to index are created in order, so getIco(2) on
     * an empty view creates icons 0, 1 and 2. Each icon gets its future index as its number and is
     * added as a child, with the info button raised above it.
     */
    public Ico getIco(int index) {
        if (index >= 4) {
            throw new IllegalStateException();
        }

        if (index >= mIcos.size()) {

            for (int i = mIcos.size(); i <= index; i++) {
                Ico tmp = createIco(mIcos.size());
                mIcos.add(tmp);
                addView(tmp);
                mInfoBtn.bringToFront();
            }
        }
        return mIcos.get(index);
    }

    /**
     * Appends exactly one icon; once four exist this throws IllegalStateException.
     */
    public final Ico createNextIco() {
        return getIco(mIcos.size());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Without an exact width, the text is given the height as its width, which makes the tile
        // square. Its height may use at most the full height.
        if (mViewText.getVisibility() == VISIBLE) {
            widthMeasureSpec = (widthMode == MeasureSpec.EXACTLY) ?
                    MeasureSpec.makeMeasureSpec(widthSize, widthMode) : MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
            mViewText.measure(widthMeasureSpec, heightMeasureSpec);
        }

        // For example, height 200, text 40, padding 5 and 5, and a 3px gap give 200-40-10-3 = 147.
        int bestHeight = heightSize - getTextViewHeight() - getPaddingTop() - getPaddingBottom() - mPaddingIconText;
        // With no icons nothing is measured here. Every case forces exact sizes through the helper
        // below.
        switch (mIcos.size()) {
            case 1:

                measure(0, bestHeight, bestHeight);
                break;
            case 2:

                // With bestHeight 147 and a 3px gap, each icon is 147/2-3 = 70 wide and 147 tall.
                int tmp = bestHeight / 2 - mPaddingInBetween;
                measure(0, tmp, bestHeight);
                measure(1, tmp, bestHeight);
                break;
            case 3:
                // Icon 0 is 70 by 147, while icons 1 and 2 are 70 by 70 so they can share the
                // right column.
                tmp = bestHeight / 2;
                int tmpLeft = tmp - mPaddingInBetween;
                measure(0, tmpLeft, bestHeight);
                int tmpRight = tmp - mPaddingInBetween;
                measure(1, tmpLeft, tmpRight);
                measure(2, tmpLeft, tmpRight);


                break;
            case 4:
                // Each of the four icons is a square of bestHeight/2 minus the gap, for example 70
                // by 70.
                tmp = bestHeight / 2 - mPaddingInBetween;
                for (int i = 0; i < 4; i++) {
                    measure(i, tmp, tmp);
                }

                break;
        }
        int selectionWidth = Math.min(heightSize, heightSize);

        // The selection mark is a square one fifth of the height, inset from the top-right by a
        // sixth of its size. With height 200 it is 40 wide, topY 6 and leftX 200-40-6 = 154; leftX
        // is taken from heightSize.
        selectionWidth /= 5;

        int topY = selectionWidth / 6;
        int leftX = heightSize - selectionWidth - topY;

        mDstSelection.set(leftX, topY, leftX + selectionWidth, topY + selectionWidth);

        if (mBitmapLoading != null) {
            int loadingWidth = mBitmapLoading.getWidth();
            int loadingHeight = mBitmapLoading.getHeight();

            // do not exceed our bounds
            float scale = UtilMath.fitInside(
                    loadingWidth,
                    loadingHeight,
                    heightSize - getPaddingLeft()-getPaddingRight(),
                    heightSize - getPaddingTop()-getPaddingBottom());

            // Halved after fitting into the padded square, then capped so the spinner is never
            // taller than 48dp.
            scale *= 0.5f;
            // do not exceed a reasonable maximum size
            scale = Math.min(scale, (float) UIProperties.dipToPix(48.0f) / loadingHeight);
            mSrcLoading.set(0, 0, loadingWidth, loadingHeight);
            // Multiplying an int by a float truncates toward zero.
            loadingWidth *= scale;
            loadingHeight *= scale;
            int leftLoading = getPaddingLeft()+ (heightSize-getPaddingLeft()-getPaddingRight()) / 2 - loadingWidth / 2;
            // Centred horizontally in the square and vertically in the space above the text.
            int topLoading = getPaddingTop() + (heightSize-getPaddingTop()-getPaddingBottom()- getTextViewHeight()) / 2 - loadingHeight / 2;

            mDstLoading.set(leftLoading, topLoading, leftLoading + loadingWidth, topLoading + loadingHeight);
        }

        // The info button is always a fixed 54dp square, whatever the tile size.
        int tmpWidth = MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(54.0f), MeasureSpec.EXACTLY);
        int tmpHeight = MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(54.0f),MeasureSpec.EXACTLY);
        mInfoBtn.measure(tmpWidth, tmpHeight);

        // The width follows the same rule as the text view: the exact width when one is given,
        // otherwise the height. This also holds while the text is GONE.
        setMeasuredDimension((widthMode == MeasureSpec.EXACTLY) ? widthSize : heightSize, heightSize);

    }

    /**
     * Forces an exact size on icon i, whatever the icon would request.
     */
    private void measure(int i, int maxWidth, int maxHeigth) {
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeigth, MeasureSpec.EXACTLY);
        mIcos.get(i).measure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * Called by getIco; number equals the index the new icon will occupy.
     */
    protected abstract Ico createIco(int number);

    public void setText(CharSequence text) {
        mViewText.setText(text);
    }

    @Override
    public int getDnDWidth() {
        return getMeasuredWidth();
    }

    @Override
    public int getDnDHeight() {
        return getMeasuredHeight();
    }


    /**
     * Tiles take part in drag and drop only as targets of measurement: they report false here and
     * the drag hooks below do nothing.
     */
    @Override
    public boolean isDragable() {
        return false;
    }

    @Override
    public void drawDnD(Canvas canvas) {
        // we do not need to do something here
    }

    @Override
    public void setDraggingVisible(boolean visible) {
        // does not support dragging
    }


    // only invoked on API 23+; older versions draw from onDraw
    @Override
    public void onDrawForeground(Canvas canvas) {
        drawLoadingAndSelection(canvas);
        super.onDrawForeground(canvas);
    }

    /**
     * The spinner is drawn only in LOADING, and the selection mark only when selected with a
     * non-null bitmap. Both use rects from the last onMeasure.
     */
    private void drawLoadingAndSelection(Canvas canvas) {
        if (mState == State.LOADING) {
            // center
            canvas.drawBitmap(mBitmapLoading, mSrcLoading, mDstLoading, null);
        }

        if (mIsSelected) {
            if (mBitmapSelection != null) {
                canvas.drawBitmap(mBitmapSelection, mSrcSelection, mDstSelection, null);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // On M and newer, onDrawForeground already draws these, so this guard prevents drawing
        // them twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            drawLoadingAndSelection(canvas);
        }
    }

    /**
     * Removes each icon child and empties the list, so the next getIco starts again from index 0
     * and createIco receives 0.
     */
    protected void clearrAllIcons() {
        for (Ico ico : mIcos) {
            removeView(ico);
        }
        mIcos.clear();
    }


    /**
     * The info button is visible only in ERROR; any other state hides it again.
     */
    private void setState(State state) {
        mState = state;
        mInfoBtn.setVisibility(mState == State.ERROR ? VISIBLE : GONE);
    }

    protected void setStateLoading() {
        setState(State.LOADING);
    }

    protected void setStateOk() {
        setState(State.OK);
    }

    protected State getState() {
        return mState;
    }

    /**
     * Replaces any earlier errors with this one, then shows the info button with the broken-image
     * icon.
     */
    public <E extends Err> void setStateError(E err) {
        mError = new ArrayList<>();
        mError.add(err);
        setState(State.ERROR);

        mInfoBtn.setImageResource(R.drawable.ic_broken_image_white_36dp);
    }

    protected enum State {
        EMPTY,
        LOADING,
        OK,
        ERROR
    }

    public void setBitmapSelection(Bitmap bitmapSelection) {
        setBitmapSelection(bitmapSelection, null);
    }

    /**
     * A null bitmap restores the shared default and null bounds select the whole bitmap. Given
     * bounds are copied into the existing source rect, so later changes to them have no effect.
     */
    public void setBitmapSelection(Bitmap bitmapSelection, @Nullable Rect bounds) {
        if (bitmapSelection != null) {
            mBitmapSelection = bitmapSelection;
        } else {
            mBitmapSelection = mDefaultBitmapSelection;
        }

        if (bounds == null) {
            mSrcSelection = new Rect(0, 0, mBitmapSelection.getWidth(), mBitmapSelection.getHeight());
        } else {
            mSrcSelection.set(bounds);
        }
    }

}
