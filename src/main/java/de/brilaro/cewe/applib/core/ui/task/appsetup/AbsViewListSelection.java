/*
 * Builds a vertical list picker: a header row with a bold title, a subtitle, a slot for extra
 * views and an optional Next button, above a fixed-size vertical grid whose adapter a subclass
 * supplies through createAdapter. The constructor makes no adapter. onMeasure measures the grid,
 * then resizeList derives the column count and item size from the measured width and creates the
 * adapter lazily, dropping and rebuilding it when the width changes. A pick reaches the callback
 * from setSelectedCallback through the Next button, a tap on the selected item, or any tap,
 * depending on the constructor flags.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.core.lang.Function;

public abstract class AbsViewListSelection<AdapterItem> extends LinearLayout {
    protected MVW_GridVertFixedSize mViewList;
    protected Button mBtnNext;
    /**
     * Zero means no width has been seen yet; any later differing width triggers a rebuild of the
     * adapter.
     */
    private int mLastWidth;
    private Function<AdapterItem, Void> mCallback;
    /**
     * The cast throws ClassCastException if the controller's future manager is of another type.
     */
    private final DefaultFutureManager mFutureManager;
    private UIController mController;
    protected TextView mTextTitle;
    protected TextView mTextSub;
    protected LinearLayout mExtraContent;

    public AbsViewListSelection(UIController ctrl, Context context, boolean biggerFonts, boolean showNextBtn, boolean clickable, boolean showTitle) {
        super(context);
        mFutureManager = (DefaultFutureManager) ctrl.getFutureManager();
        
        mController = ctrl; 
        setClickable(false);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        int padding = UIProperties.GetPadding();

        LinearLayout layHead = new LinearLayout(context);
        layHead.setOrientation(LinearLayout.HORIZONTAL);
        layHead.setBackgroundColor(getContext().getResources().getColor(R.color.light_background));
        layHead.setPadding(padding, padding, padding, padding);
        layHead.setGravity(Gravity.CENTER);
        // The text column has weight 1 and the button weight 0, so the texts take all width the
        // button leaves over.
        layHead.setWeightSum(1);
        layHead.setMinimumHeight(UIProperties.dipToPix(80));
        addView(layHead);

        LinearLayout layTex = new LinearLayout(context);
        layTex.setOrientation(VERTICAL);

        LayoutParams paramsText = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsText.weight = 1;
        layHead.addView(layTex, paramsText);

        // mTextTitle stays null when showTitle is false, so subclasses must check it before use.
        if (showTitle) {
            mTextTitle = new TextView(context);
            mTextTitle.setTypeface(Typeface.DEFAULT_BOLD);
            // TextView.setTextSize(float) uses scaled-pixel units, so these sizes follow the
            // user's font scale.
            mTextTitle.setTextSize(biggerFonts ? 22 : 16);
            mTextTitle.setGravity(Gravity.CENTER);
            layTex.addView(mTextTitle);
        }

        mTextSub = new TextView(context);
        mTextSub.setTypeface(Typeface.DEFAULT);
        mTextSub.setTextSize(biggerFonts ? 17 : 14);
        mTextSub.setGravity(Gravity.CENTER);
        layTex.addView(mTextSub);

        mExtraContent = new LinearLayout(context);
        mExtraContent.setGravity(Gravity.CENTER);
        layTex.addView(mExtraContent);

        mViewList = new MVW_GridVertFixedSize(context);

        // mBtnNext is null unless showNextBtn is true.
        if (showNextBtn) {
            mBtnNext = new Button(context);

            mBtnNext.setText(R.string.dialog_choose_partner_btn);
            LayoutParams selectBtnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            selectBtnParams.leftMargin = UIProperties.dipToPix(10);
            selectBtnParams.weight = 0;
            layHead.addView(mBtnNext, selectBtnParams);
            // Does nothing while no item is selected; any Throwable from the callback is caught,
            // printed and shown in the future manager's exception dialog.
            mBtnNext.setOnClickListener(v -> {
                if (mViewList.getSelectedItemPosition() != null) {
                    AdapterItem item = (AdapterItem)mViewList.getAdapter().getItem(mViewList.getSelectedItemPosition());
                    if (AbsViewListSelection.this.mCallback != null) {
                        try {
                            mCallback.apply(item);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            mFutureManager.showExceptionDialog(e, null, null, null);
                        }
                    }
                }

            });

            // The callback fires only when the tapped position equals the current selection;
            // exceptions from it are not caught here, unlike in the button path.
            if (clickable) {
                mViewList.setChildrenClickable(true);
                mViewList.getClickedHandler().registerListner((child1, childPos) -> {
                    // getSelectedItemPosition returns a boxed value, hence the null check;
                    // comparing it with the int childPos unboxes it, so values are compared.
                    if (mViewList.getSelectedItemPosition()!=null&&mViewList.getSelectedItemPosition() == childPos) {
                        AdapterItem elem = (AdapterItem)mViewList.getAdapter().getItem(childPos);
                        if (AbsViewListSelection.this.mCallback != null) {
                            mCallback.apply(elem);
                        }
                    }
                });
            }

        } else {
            // Without a Next button, every tap reports its item at once.
            mViewList.setChildrenClickable(true);
            mViewList.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {
                @Override
                public void onClicked(View child, int childPos) {
                    AdapterItem elem = (AdapterItem)mViewList.getAdapter().getItem(childPos);
                    if (AbsViewListSelection.this.mCallback != null) {
                        mCallback.apply(elem);
                    }
                }
            });
        }


        mViewList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mViewList.setChildrenSelectable(true);

        mViewList.setPaddingLayout(0, UIProperties.dipToPix(14), 0, 0);
        addView(mViewList.getThis(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Only the non-phone branch uses this cap: there the width becomes min(available minus
        // horizontal padding, 700 dp), so with 1000 px available, no padding and 700 dp equal to
        // 700 px, the spec is exactly 700 px.
        int maxWidthForFixedScreens = UIProperties.dipToPix(UIProperties.IsScreenSmarphone() ? 500 : 700);


        if (!UIProperties.IsScreenSmarphone()) {

            int maxwidth = Math.min(width - getPaddingLeft() - getPaddingRight(), maxWidthForFixedScreens);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxwidth, MeasureSpec.EXACTLY);

        } else {
            // let it fill the whole width
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }


        // This first pass gives the list a measured height; the list is then measured again with
        // that height as EXACTLY and with the capped width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int givenHeightMeasureSpec = heightMeasureSpec;

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(mViewList.getMeasuredHeight(), MeasureSpec.EXACTLY);
        mViewList.measure(widthMeasureSpec, heightMeasureSpec);


        resizeList();
        // measured again: an adapter that resizeList just set gives the list its height
        super.onMeasure(widthMeasureSpec, givenHeightMeasureSpec);

    }

    /**
     * Needs the list to have been measured already; a width below 1 means no measure yet, so
     * nothing is built.
     */
    protected void resizeList() {
        int width = mViewList.getMeasuredWidth();
        if (width < 1) {
            return;
        }
        int cols;

        // One column only on a phone in portrait or reverse portrait; every other case gets two
        // columns.
        if (UIProperties.IsScreenSmarphone() && (mController.getCurrentOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || mController.getCurrentOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)) {
            cols = 1;
        } else {
            cols = 2;
        }

        int paddingLeftAndRight;
        if (cols > 1) {
            paddingLeftAndRight = UIProperties.GetPadding();
        } else {
            // A single column keeps width/8 free on each side: width 800 gives 100, w = 800 - 200
            // = 600 and h = (int)(600 / 3.6666667) = 163.
            paddingLeftAndRight = (int)(width / 8f);
        }
        int w = width / cols - paddingLeftAndRight * 2;
        float aspectRatio = 3.6666667f;
        int h = (int)(w / aspectRatio);

        // 0.27272728 equals 1 / 3.6666667 (3/11 against 11/3), so the ratio given to the grid
        // matches the w-to-h ratio used for the adapter.
        mViewList.setDesiredColumnsCountAndAspectRatio(cols, 0.27272728f);
        mViewList.setPaddingBetweenChildreen(0);
        // After a width change, clearing the adapter and requesting layout makes the next measure
        // pass reach the null-adapter branch below with the new w and h.
        if (mLastWidth == 0) {
            mLastWidth = width;
        } else if (mLastWidth != width) {
            // width changed: drop the adapter and build it again for the new size
            mLastWidth = width;
            mViewList.setAdapter(null);
            forceLayout();
            requestLayout();
            return;
        }
        if (mViewList.getAdapter() == null) {
            int gravity;
            // Items are left-aligned when there are two columns, or in a ViewCountrySelection; a
            // single column is centred otherwise.
            if (cols > 1 || this instanceof ViewCountrySelection) {
                gravity = Gravity.LEFT;
            } else {
                gravity = Gravity.CENTER;
            }
            mViewList.setAdapter(createAdapter(w, h, gravity));

        }
    }

    /**
     * The listeners read the field at click time, so the callback can be set or replaced after
     * construction.
     */
    public void setSelectedCallback(Function<AdapterItem, Void> callback) {
        this.mCallback = callback;
    }

    /**
     * Returns null before the first measure has built an adapter, and when the adapter is empty.
     */
    public AdapterItem getFirstElement() {
        if (mViewList != null && mViewList.getAdapter() != null && mViewList.getAdapter().getCount() != 0) {
            return (AdapterItem)mViewList.getAdapter().getItem(0);
        }
        return null;
    }

    /**
     * w and h are the item size in pixels from resizeList, and gravity is the alignment that
     * resizeList chose.
     */
    protected abstract Adapter createAdapter(int w, int h, int gravity);

    @Override
    public void setPressed(boolean pressed) {
        // pressed state is ignored
    }
}
