/*
 * Shows one sub-product row with a title, price and info text. The constructor inflates
 * view_subproduct_info through UIController.asyncViewInit, posts the attach step to the main
 * looper and then signals mLoaded. setSubProductInfo builds its strings on the calling thread,
 * waits for mLoaded and posts the text changes through the same handler. That keeps the changes
 * after addView.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.AdapterSubProductInfo;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.core.concurrent.SimpleCondition;

import std.annotations.NotInMain;

public class ViewSubProductInfo
        extends FrameLayout
{
    ViewGroup mMainLayout;
    TextView mTitle;
    TextView mPrice;
    TextView mInfoText;
    /**
     * Signalled after the three TextViews have been looked up; setSubProductInfo waits on it
     * before posting.
     */
    SimpleCondition mLoaded = new SimpleCondition();
    Handler mMainHandler = null;

    public ViewSubProductInfo(@NonNull Context context)
    {
        this(context, null);
    }

    public ViewSubProductInfo(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ViewSubProductInfo(@NonNull final Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        UIController.asyncViewInit(() -> {

            mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_subproduct_info, null);
            mTitle = (TextView) mMainLayout.findViewById(R.id.subproduct_title);
            mPrice = (TextView) mMainLayout.findViewById(R.id.subproduct_price);
            mInfoText = (TextView) mMainLayout.findViewById(R.id.subproduct_infotext);

            post(() -> {
                addView(mMainLayout);
                // Marks the view for a new layout pass once the inflated content has been added.
                forceLayout();
            });
            mLoaded.signal();
        });
    }

    @NotInMain
    public void setSubProductInfo(SubProductInfo info) throws InterruptedException
    {
            // The cover replacement is applied first, and the paper replacement runs on its
            // result.
            String title = UtilProductInfo
                    .replaceStringForPaper(UtilProductInfo.replaceStringForCover(info.getTitle(), getContext()),
                                           getContext());
            String infotext = null;
            // The info text is chosen in order. Both pages and delivery are used when maxPages is
            // nonzero and delivery is set. Delivery alone is used when only delivery is set, the
            // subtitle when neither applies, and otherwise null. For example, maxPages 0 with
            // delivery 5 takes the delivery-only branch.
            if (info.getMaxPages() != 0 && info.getDeliveryInDays() != null)
            {
                infotext = AdapterSubProductInfo
                        .getPagesAndDeliveryString(info.getMaxPages(), info.getDeliveryInDays(), getContext());
            } else if (info.getDeliveryInDays() != null)
            {
                infotext = AdapterSubProductInfo.getDeliveryString(info.getDeliveryInDays(), getContext());
            } else if (info.getSubTitle() != null)
            {
                infotext = info.getSubTitle();
            }
            String price = info.getPrice();


            // The strings are computed before this wait, so only the UI update depends on the
            // layout being ready.
            mLoaded.await();
            // Copied into a final local because the lambda cannot capture infotext, which is
            // reassigned above.
            final String finalInfotext = infotext;
            post(() -> {
                mTitle.setText(title);
                mInfoText.setText(finalInfotext);
                mPrice.setText(price);
            });
    }

    /**
     * Posts go directly to a main-looper handler, created on the first call, instead of the view's
     * own queue.
     */
    @Override
    public boolean post(Runnable action)
    {
        if (mMainHandler == null)
        {
            mMainHandler = new Handler(Looper.getMainLooper());
        }

        return mMainHandler.post(action);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }
}
