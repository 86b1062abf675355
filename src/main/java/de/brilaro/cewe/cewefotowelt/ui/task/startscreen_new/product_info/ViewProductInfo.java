/*
 * Abstract full-screen product-information panel. The constructor inflates view_product_info
 * through UIController.asyncViewInit, looks up its child views, posts the attach step to the main
 * looper and then signals mLoaded. Each setter waits on mLoaded and posts its change through the
 * same main-looper handler, so it runs after the attach step. showAsDialog shows the panel in a
 * FullscreenDialog, and a static flag stops it from opening while another is open. When the dialog
 * closes on its own, its state goes into sSavedDialog. reopenDialog rebuilds the view from that
 * bundle by reflection, and the rebuilt view's onRestoreInstanceState runs its reconstruction
 * method and shows the dialog again.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.android.views.scrollviews.FixedScrollView;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewChoicePageLayout;
import de.brilaro.core.concurrent.SimpleCondition;

public abstract class ViewProductInfo
        extends FrameLayout
{
    protected ViewGroup mMainLayout;
    protected FixedScrollView mContentScrollView;

    Handler mMainHandler;
    protected TextView mTitle;
    protected TextView mSubtitle;
    protected TextView mPrice;
    protected ViewGroup mSubProductInfos;
    protected TextView mTeaser;
    protected ViewGroup mTeaserFrame;
    protected TextView mMainText;
    protected ViewGroup mMainTextFrame;
    protected TextView mCategoriesText;
    protected ViewGroup mCategoriesTextFrame;
    /**
     * Signalled once the child views have been looked up. Every method that reads those fields
     * awaits it first.
     */
    protected SimpleCondition mLoaded = new SimpleCondition();
    protected TextView mPriceDisclaimer;
    protected TextView mDeliveryText;
    protected ViewGroup mDeliveryTextFrame;
    protected ViewGroup mFooterFrame;
    protected FullscreenDialog mDialog;

    /**
     * Static, so one open dialog from any subclass blocks showAsDialog on every instance until it
     * is dismissed.
     */
    private static boolean sInstanceIsOpen = false;
    /**
     * Set when a dialog closes on its own and cleared on a user dismissal or by reopenDialog.
     */
    public static Bundle sSavedDialog;

    /**
     * Apart from the superclass state, this enum is the only value onSaveInstanceState stores.
     */
    Enum mReconstructionArgs;
    ViewProductInfo.ReconstructionMethod mReconstructionMethod;


    public ViewProductInfo(@NonNull Context context)
    {
        this(context, null);
    }

    public ViewProductInfo(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ViewProductInfo(@NonNull final Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        UIController.asyncViewInit(() -> {

            mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_product_info, null);
            mContentScrollView = (FixedScrollView) mMainLayout.findViewById(R.id.content_scrollview);
            mTitle = (TextView) mMainLayout.findViewById(R.id.title);
            mSubtitle = (TextView) mMainLayout.findViewById(R.id.subtitle);
            mPrice = (TextView) mMainLayout.findViewById(R.id.price);
            mSubProductInfos = (ViewGroup) mMainLayout.findViewById(R.id.subproduct_infos);
            mTeaser = (TextView) mMainLayout.findViewById(R.id.teaser);
            mMainText = (TextView) mMainLayout.findViewById(R.id.main_text);
            mMainTextFrame = (ViewGroup) mMainLayout.findViewById(R.id.main_text_frame);
            mTeaserFrame = (ViewGroup) mMainLayout.findViewById(R.id.teaser_frame);
            mPriceDisclaimer = (TextView) mMainLayout.findViewById(R.id.price_disclaimer);
            mDeliveryText = (TextView) mMainLayout.findViewById(R.id.delivery_text);
            mDeliveryTextFrame = (ViewGroup) mMainLayout.findViewById(R.id.delivery_text_frame);
            mCategoriesText = (TextView) mMainLayout.findViewById(R.id.categories_text);
            mCategoriesTextFrame = (ViewGroup) mMainLayout.findViewById(R.id.categories_text_frame);
            mFooterFrame = (ViewGroup) mMainLayout.findViewById(R.id.footer_frame);

            LinearLayout contentLayout = (LinearLayout) mMainLayout.findViewById(R.id.content_layout);
            // Only the bottom padding changes, to three times disclaimer_padding_vertical; for
            // example 16px becomes 48px.
            contentLayout.setPadding(contentLayout.getPaddingLeft(), contentLayout.getPaddingTop(),
                                     contentLayout.getPaddingRight(),
                                     context.getResources().getDimensionPixelSize(R.dimen.disclaimer_padding_vertical)
                                             * 3);

            // This post is queued before mLoaded.signal(), and setters only post after awaiting
            // that signal. Because all posts go to the same main-looper handler, addView runs
            // before any setter's UI change.
            post(() -> {
                mPriceDisclaimer.setBackgroundColor(context.getResources().getColor(R.color.disclaimer_background_light));
                mPriceDisclaimer.setTextColor(Color.BLACK);
                addView(mMainLayout);
            });
            mLoaded.signal();
        });
    }

    public ViewGroup getFooterFrame() throws InterruptedException
    {
        mLoaded.await();
        return mFooterFrame;
    }

    /**
     * The add is posted to the main looper, so the view appears there later, not when this call
     * returns.
     */
    public void addToSubProductInfos(View view, LinearLayout.LayoutParams layoutParams) throws InterruptedException
    {
        mLoaded.await();
        post(() -> {
            mSubProductInfos.addView(view, layoutParams);
        });
    }

    /**
     * The ViewSubProductInfo fills itself once its own layout is ready. The optional separator is
     * a blank View whose height comes from subproduct_info_separator_height.
     */
    public void addSubProductInfo(SubProductInfo info, boolean addSeparator) throws InterruptedException
    {
        ViewSubProductInfo iv = new ViewSubProductInfo(getContext());
        iv.setSubProductInfo(info);
        addToSubProductInfos(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                               LinearLayout.LayoutParams.WRAP_CONTENT));

        if (addSeparator)
        {
            addToSubProductInfos(new View(getContext()), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) getContext().getResources().getDimension(R.dimen.subproduct_info_separator_height)));
        }
    }

    public void setTitle(String title) throws InterruptedException
    {
        mLoaded.await();
        post(() -> {
            mTitle.setText(title);
        });
    }

    public void setSubtitle(String subtitle) throws InterruptedException
    {
        mLoaded.await();
        post(() -> {
            mSubtitle.setText(subtitle);
        });
    }

    public void setPrice(String price) throws InterruptedException
    {
        mLoaded.await();
        post(() -> {
            mPrice.setText(price);
        });
    }

    /**
     * A null text hides the whole frame, and any other text shows the frame and sets the text. The
     * categories, teaser and delivery setters follow the same rule.
     */
    public void setMainText(String mainText) throws InterruptedException
    {
        mLoaded.await();
        post(() -> {
            if (mainText == null)
            {
                mMainTextFrame.setVisibility(View.GONE);
            } else
            {
                mMainTextFrame.setVisibility(View.VISIBLE);
                mMainText.setText(mainText);
            }
        });
    }

    public void setCategoriesText(String categoriesText) throws InterruptedException
    {
        mLoaded.await();
        post(() -> {
            if (categoriesText == null)
            {
                mCategoriesTextFrame.setVisibility(View.GONE);
            } else
            {
                mCategoriesTextFrame.setVisibility(View.VISIBLE);
                mCategoriesText.setText(categoriesText);
            }
        });
    }

    public void setTeaserText(String teaserText) throws InterruptedException
    {
        mLoaded.await();
        post(() -> {
            if (teaserText == null)
            {
                mTeaserFrame.setVisibility(View.GONE);
            } else
            {
                mTeaserFrame.setVisibility(View.VISIBLE);
                mTeaser.setText(teaserText);
            }
        });
    }

    public void setDeliveryText(String deliveryText) throws InterruptedException
    {
        mLoaded.await();
        post(() -> {
            if (deliveryText == null)
            {
                mDeliveryTextFrame.setVisibility(View.GONE);
            } else
            {
                mDeliveryTextFrame.setVisibility(View.VISIBLE);
                mDeliveryText.setText(deliveryText);
            }
        });
    }

    public void setDisclaimerConfig(DisclaimerConfig disclaimerConfig) throws InterruptedException
    {
        mLoaded.await();
        // Applied on the calling thread, not posted, after the layout has loaded.
        ViewChoicePageLayout.setDisclaimerConfig(mPriceDisclaimer, disclaimerConfig);

        // After 100 ms on the main thread, the scroll view's bottom padding grows by the
        // disclaimer's measured height; for example 48 plus 60 gives 108. If the disclaimer has
        // not been measured by then, its measured height is 0 and the padding is left as it was.
        main.runDelayed(() -> {
            // extend the bottom padding by the measured disclaimer height
            final int bottomabs = mContentScrollView.getPaddingBottom() + mPriceDisclaimer.getMeasuredHeight();
            mContentScrollView.setPadding(mContentScrollView.getPaddingLeft(), mContentScrollView.getPaddingTop(),
                                          mContentScrollView.getPaddingRight(), bottomabs);
        }, 100);
    }


    /**
     * Every post goes through a handler on the main looper, so it is queued there whether or not
     * the view is attached to a window.
     */
    @Override
    public boolean post(Runnable action)
    {
        return postDelayed(action, 0);
    }

    @Override
    public boolean postDelayed(Runnable action, long delayMillis)
    {
        // Created on the first post, which can be the one from the constructor's init lambda.
        if (mMainHandler == null)
        {
            mMainHandler = new Handler(Looper.getMainLooper());
        }

        return mMainHandler.postDelayed(action, delayMillis);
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

    /**
     * Rebuilds a restored panel's content, receiving the start screen's ViewContext and the enum
     * that was saved.
     */
    public interface ReconstructionMethod<EnumType>
    {
        public void reconstruct(ViewContext viewContext, EnumType args) throws Exception;
    }


    /**
     * The concrete class must have a public constructor taking only a Context, because
     * restoreInstance uses it.
     */
    public static Bundle saveInstanceBundle(ViewProductInfo view)
    {
        Bundle bundle = new Bundle();
        bundle.putString("__class", view.getClass().getName());
        bundle.putParcelable("__state", view.onSaveInstanceState());
        return bundle;
    }

    /**
     * Any failure, such as an unknown class name or a missing constructor, is rethrown inside a
     * RuntimeException.
     */
    public static View restoreInstance(Bundle state, Context ctx)
    {
        try
        {
            Class<?> host = Class.forName(state.getString("__class"));
            ViewProductInfo newView = (ViewProductInfo) host.getConstructor(Context.class).newInstance(ctx);
            newView.onRestoreInstanceState(state.getParcelable("__state"));
            return newView;
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * With key "enum", this stores "enum_class" and "enum_ord". A null enum stores nothing.
     */
    public static void putEnum(Bundle state, String key, Enum e)
    {
        if (e == null)
            return;

        state.putString(key + "_class", e.getClass().getName());
        state.putInt(key + "_ord", e.ordinal());
    }

    /**
     * Returns null when no class entry exists. Otherwise it calls values() by reflection and
     * indexes it by the stored ordinal, so the constant order must match between saving and
     * restoring.
     */
    public static Enum getEnum(Bundle state, String key)
    {
        try
        {
            String clsName = state.getString(key + "_class");
            if (clsName == null)
                return null;

            Class<?> host = Class.forName(clsName);

            Method method = host.getMethod("values");
            // values() is static, so the receiver passed to invoke is ignored.
            Enum[] enums = (Enum[]) method.invoke(host);
            return enums[state.getInt(key + "_ord")];
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    @Override
    protected Bundle onSaveInstanceState()
    {
        Bundle state = new Bundle();
        // The superclass state is nested under "super" and read back in onRestoreInstanceState.
        state.putParcelable("super", super.onSaveInstanceState());
        putEnum(state, "enum", mReconstructionArgs);
        return state;
    }

    public <X> void setReconstructionMethod(ViewProductInfo.ReconstructionMethod<X> reconstructionMethod,
                                            Enum instanceType)
    {
        mReconstructionArgs = instanceType;
        mReconstructionMethod = reconstructionMethod;
    }


    /**
     * Runs only when a UIS_MainStart instance exists and a reconstruction method has been set on
     * this view.
     */
    protected void reconstructFrom(Bundle state)
    {
        try
        {
            UIS_MainStart instance = UIS_MainStart.getInstance();

            if (instance != null && mReconstructionMethod != null)
            {
                mReconstructionMethod.reconstruct(instance.getViewContext(), getEnum(state, "enum"));
            }
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable passstate)
    {
        // Assumes the Parcelable is the Bundle built by onSaveInstanceState.
        Bundle state = (Bundle) passstate;

        super.onRestoreInstanceState(state.getParcelable("super"));

        reconstructFrom(state);


        // Restoring reopens the view as a dialog when a UIS_MainStart instance exists. If the wait
        // for the layout is interrupted, the reopen is abandoned silently.
        try
        {
            UIS_MainStart instance = UIS_MainStart.getInstance();
            if (instance != null)
                showAsDialog(instance.getViewContext());
        } catch (InterruptedException e)
        {

        }
    }

    public void showAsDialog(final ViewContext viewContext) throws InterruptedException
    {
        // Waits for the layout before checking the flag. The check and the set are two separate
        // steps on the calling thread.
        mLoaded.await();
        if (!sInstanceIsOpen)
        {
            sInstanceIsOpen = true;
        } else
        {
            return;
        }

        main.runNow(() -> {

            // Created and shown on the main thread. The next button only dismisses the dialog.
            mDialog = UtilDialog.createFullscreen(UIController.getInstance(viewContext.getContext()),
                                                  ViewProductInfo.this,
                                                  viewContext.getContext().getString(R.string.st_tile_title_pip))
                    .setNextButtonListener(dialog -> dialog.dismiss())
                    .create();
            /* keep the state for reopening if the dialog was closed automatically */
            mDialog.setOnDismissListener(new Dialog.ListenerOnDismiss()
            {
                @Override
                public void onDismiss(Dialog dialog, boolean fromUser)
                {
                    // Only an automatic close keeps the state for reopenDialog; a user dismissal
                    // discards it.
                    if (FullscreenDialog.isAutoClosing(mDialog))
                    {
                        sSavedDialog = saveInstanceBundle(ViewProductInfo.this);
                    } else
                    {
                        sSavedDialog = null;
                    }
                    // Cleared on every dismissal, so the next showAsDialog call can open a dialog
                    // again.
                    sInstanceIsOpen = false;
                }
            });
            mDialog.show();

        });

    }

    /**
     * Showing happens inside restoreInstance, through the rebuilt view's onRestoreInstanceState.
     */
    public static void reopenDialog(Context context)
    {
        if (sSavedDialog != null)
        {
            restoreInstance(sSavedDialog, context);
            // Cleared only after restoreInstance returns, so a reflection failure leaves the
            // bundle in place.
            sSavedDialog = null;
        }
    }

}
