package de.brilaro.cewe.applib.print.view;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilaro.wdg.bitmap.BitmapLookAndFeel;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.cewe.applib.core.utils.Runnables;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * Shows an overlay button for an image view with either error information from the info providers
 * or a custom warning.
 * Note: The view measures itself as 54dp square with a 38dp icon. The views gravity is centered.
 * <h1>Usage</h1>
 * To show an error for an image use {@link #addErrorButtonToParent(FrameLayout, List, Throwable, Id, RefreshAction)},
 * to show a warning use {@link #addWarningButtonToParent(FrameLayout, int, Runnable)}.
 */
public class ViewInfoButton extends FrameLayout
{
    private static final int OUTER_SIZE = UIProperties.dipToPix(54f);
    private static final int INNER_SIZE = UIProperties.dipToPix(38f);
    private AppCompatImageView mImage;
    private List<IBitmapInfoProvider> mInfoProviders = new ArrayList<>();
    private Thread mInfoThread;
    /**
     * Lookup threads belong to a child group of the creating thread's group.
     */
    private ThreadGroup mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), "image info");


    public ViewInfoButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setBackgroundResource(R.drawable.viewimage_btn_info);
        setFocusable(true);

        mImage = new AppCompatImageView(context);
        mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams params = new LayoutParams(INNER_SIZE, INNER_SIZE);
        params.gravity = Gravity.CENTER;
        addView(mImage, params);
        // The button starts hidden, and only setWarning or setError make it visible.
        setVisibility(GONE);
        setAlpha(0.9f);
    }

    public ViewInfoButton(@NonNull Context context)
    {
        this(context, null);
    }

    public ViewInfoButton(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    public void setInfoProviders(List<IBitmapInfoProvider> infoProviders)
    {
        // The list reference is stored as given and is iterated later on the lookup thread.
        mInfoProviders = infoProviders;
    }


    public void setWarning(@DrawableRes int ico, Runnable onClick)
    {
        setVisibility(VISIBLE);
        mImage.setImageResource(ico);
        setOnClickListener(v ->
        {
            Runnables.runIfNotNull(onClick);
        });

    }

    /**
     * Shows information about the given error, provided by the first info provider which has some.
     * @param err the error.
     * @param srcId the image id to load information about
     * @param onRefresh if not null, the method is called if a refresh of the overlay content is needed, e.g. because user closed a help dialog. Use this method to call {@link #setError(Throwable, Id, RefreshAction)} again with a potentially new error.
     */
    public void setError(final Throwable err, final Id srcId, @Nullable final RefreshAction onRefresh)
    {
        BitmapLookAndFeel.AdvancedBitmapResult failedResult = BitmapLookAndFeel.AdvancedBitmapResult.failedDS(Arrays.asList(DSErr.auto(err)));
        // The button is shown at once, before any provider answers, and has no icon until the
        // lookup posts one.
        setVisibility(VISIBLE);

        // The provider lookups block on await, so they run on a thread in mThreads. The returned
        // thread is kept so that onDetachedFromWindow can interrupt it.
        mInfoThread = ThreadUtils.switchThread(mThreads, mInfoThread, () ->
        {
            try
            {
                // Providers are asked in list order. A provider that returns an error or an empty
                // Optional is skipped, and the first present info wins.
                for (IBitmapInfoProvider infoProvider : mInfoProviders)
                {
                    Result<Optional<IBitmapInfoProvider.IBitmapInfo>, std.Err<?>> result =
                            Interrupt.checked(() -> infoProvider.getInfo(failedResult, srcId).await());
                    if (!result.hasErr() && result.get().isPresent())
                    {
                        final IBitmapInfoProvider.IBitmapInfo info = result.get().get();
                        {
                            // The view is only touched through main.runNow, because this code runs
                            // on the lookup thread.
                            main.runNow(() ->
                            {
                                setVisibility(VISIBLE);
                                mImage.setImageResource(info.getIcoResId());
                                setOnClickListener(v ->
                                {
                                    info.onClickInfo().whenDone(Exec.inMain(), r ->
                                    {
                                        if (!r.hasErr() && onRefresh != null)
                                        {
                                            final Id id;
                                            if (r.get().isPresent())
                                            {
                                                // A present click result hides the button and passes
                                                // that result's DTId to onRefresh. An empty result
                                                // leaves the button visible and passes null. Neither
                                                // happens if the result has an error or onRefresh is
                                                // null.
                                                setVisibility(GONE);
                                                id = r.get().get().get(DTId.class).get();
                                            } else
                                            {
                                                id = null;
                                            }
                                            onRefresh.refresh(id);
                                        }
                                        return Result.none();
                                    });
                                });
                            });
                        }
                        // This return skips the broken-image fallback below.
                        return;
                    }
                }

                //nothing found: switch to default
                main.runNow(() ->
                {
                    setVisibility(VISIBLE);
                    mImage.setImageResource(R.drawable.ic_broken_image_white_36dp);

                    final Runnable r = onRefresh == null ? null : () -> onRefresh.refresh(null);
                    setOnClickListener(v ->
                    {
                        Dlg.fixShowError(getContext(), DSErr.auto(err), r, null, Optional.some(new DefaultSourceNameProvider()));
                    });
                });
            } catch (InterruptedException e)
            {
                // interrupted, nothing to do
            }
        });
    }

    /**
     * The parent's specs are ignored, so the WRAP_CONTENT params used by the add methods still
     * give a 54dp square.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // always measure the button with its fixed outer size
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(OUTER_SIZE, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(OUTER_SIZE, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        //ensure we stop all existing threads
        if (mInfoThread != null)
        {
            // Interrupting a lookup that is blocked in await ends it through the
            // InterruptedException catch in setError.
            mInfoThread.interrupt();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Providers must be set before setError, because the lookup thread reads mInfoProviders.
     */
    public static void addErrorButtonToParent(FrameLayout parent, List<IBitmapInfoProvider> infoProviders, Throwable err, Id srcId, final RefreshAction r){
        ViewInfoButton o = new ViewInfoButton(parent.getContext());
        o.setInfoProviders(infoProviders);
        o.setError(err, srcId, r);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        parent.addView(o, params);
        UtilAnimation.animateAppearance(o);
    }

    public static void addWarningButtonToParent(FrameLayout parent, @DrawableRes int ico, Runnable onClick){
        ViewInfoButton o = new ViewInfoButton(parent.getContext());
        o.setWarning(ico, onClick);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        parent.addView(o, params);
        UtilAnimation.animateAppearance(o);
    }

    /**
     * Called if a refresh of a just shown warning or error overlay is needed.
     *
     */
    public interface RefreshAction
    {
        /**
         * Called if a refresh of a just shown warning or error overlay is needed, e.g. because user closed a help dialog. Use this method to call {@link #setError(Throwable, Id, RefreshAction)} again with a potentially new error.
         *
         * @param dto the id of the recreated or refreshed data, or null.
         */
        void refresh(@Nullable final Id dto);
    }
}
