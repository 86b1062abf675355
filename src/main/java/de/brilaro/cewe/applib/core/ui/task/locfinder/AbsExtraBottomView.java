/*
 * Bottom sheet content for a store finder: a header row with an action button and, if the subclass
 * asks for it, a close button, above a container for a store-specific view. onStoreSelected
 * records the store and loads that view on a background thread, while openView, closeView and the
 * parent BottomSheetBehavior's callback share the mOpen flag so each close runs the close listener
 * once. Subclasses supply the button text, click handler, close-button choice and the extra view.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.log.Log;

import javax.annotation.Nullable;

import std.annotations.NotInMain;

/**
 * The bottom sheet under a store finder: an action button (and optionally a close button) for the
 * store picked on the map, and below it a view with more about that store, built off the main
 * thread by {@link #getExtraStoreView}.
 */
public abstract class AbsExtraBottomView extends LinearLayout
{
    private final XTCIService  mXtciService;
    private final Button       mActionButton;
    private final FrameLayout  mExtraContainer;
    @Nullable
    private BottomSheetBehavior mParentBehavior;
    @Nullable
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetCallback;
    @Nullable
    private Runnable mOnOpenListener;
    @Nullable
    private Runnable mOnCloseListener;
    @Nullable
    private StoreLocation mSelectedStore;
    /**
     * Tracks whether the sheet counts as open; closeView and the collapse callback only run the
     * close listener while it is true.
     */
    private boolean mOpen;
    /**
     * Counts the stores picked, so a slow extra view of an earlier store is dropped.
     */
    private int mSelectionCount;

    public AbsExtraBottomView(UIController controller, XTCIService xtciService)
    {
        super(controller.getContext());
        mXtciService = xtciService;
        setOrientation(VERTICAL);
        setBackgroundColor(0xffffffff);
        setClickable(true);
        final int padding = UIProperties.dipToPix(8);

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        header.setPadding(padding, padding, padding, padding);

        mActionButton = new Button(getContext());
        // getButtonText and showCloseButton are called from this constructor, before the
        // subclass's constructor body runs, so their answers cannot rely on fields the subclass
        // sets there.
        mActionButton.setText(getButtonText());
        // The listener is fetched on every click and gets the store picked last at that moment,
        // null before any pick.
        mActionButton.setOnClickListener(v -> getButtonClickListener().onClick(v, mSelectedStore));
        // Width 0 with weight 1 lets the button take all the width the close button leaves.
        header.addView(mActionButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        if (showCloseButton())
        {
            ImageButton close = new ImageButton(getContext());
            close.setImageResource(R.drawable.icon_close);
            // A color of 0 is fully transparent, so only the icon shows.
            close.setBackgroundColor(0);
            close.setOnClickListener(v -> closeView());
            header.addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mExtraContainer = new FrameLayout(getContext());
        addView(mExtraContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public abstract ExtraViewButtonClickListener getButtonClickListener();

    public abstract String getButtonText();

    public abstract boolean showCloseButton();

    /**
     * Called off the main thread for every picked store.
     *
     * @return the view shown below the buttons, null for none
     */
    @NotInMain
    protected abstract View getExtraStoreView(StoreLocation store, XTCIService xtci) throws InterruptedException;

    /**
     * @return false if {@link #getExtraStoreView} is never asked
     */
    protected abstract boolean hasExtraView();

    /**
     * Remembers the store for the action button and, if this view has one, builds the store's
     * extra view in the background and shows it.
     */
    public void onStoreSelected(StoreLocation store)
    {
        mSelectedStore = store;
        // Each pick gets a new number; a load keeps its own number and compares it on completion.
        // Example: picking A gives 1, picking B gives 2, so A's view arriving later carries 1,
        // differs from 2 and is dropped.
        final int selection = ++mSelectionCount;
        // Clears the previous store's view right away so it is not shown for the new store while
        // loading.
        mExtraContainer.removeAllViews();
        if (!hasExtraView())
        {
            return;
        }
        Thread loader = new Thread(() ->
        {
            try
            {
                final View view = getExtraStoreView(store, mXtciService);
                // The view is built off the main thread but attached inside main.run; a null view
                // leaves the container empty.
                main.run(() ->
                {
                    if (view != null && selection == mSelectionCount)
                    {
                        mExtraContainer.removeAllViews();
                        mExtraContainer.addView(view);
                    }
                });
            }
            catch (InterruptedException e)
            {
                // An interrupted load only logs; the container stays empty for this store.
                Log.w(getClass(), "extra store view interrupted");
            }
        }, "extrastoreview");
        // A daemon thread does not keep the JVM from exiting.
        loader.setDaemon(true);
        loader.start();
    }

    public void setActionButtonEnabled(boolean enabled)
    {
        mActionButton.setEnabled(enabled);
    }

    public void setParentBottomSheetBehavior(BottomSheetBehavior behavior)
    {
        mParentBehavior = behavior;
        // Replaces any callback already set on the behavior; outside callers add theirs through
        // setBottomSheetCallback, which this one forwards to.
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState)
            {
                // A sheet dragged down counts as closed.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED && mOpen)
                {
                    mOpen = false;
                    if (mOnCloseListener != null)
                    {
                        mOnCloseListener.run();
                    }
                }
                if (mBottomSheetCallback != null)
                {
                    mBottomSheetCallback.onStateChanged(bottomSheet, newState);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset)
            {
                if (mBottomSheetCallback != null)
                {
                    mBottomSheetCallback.onSlide(bottomSheet, slideOffset);
                }
            }
        });
    }

    public BottomSheetBehavior getParentBottomSheetBehavior()
    {
        // Null until setParentBottomSheetBehavior is called.
        return mParentBehavior;
    }

    public void setBottomSheetCallback(@Nullable BottomSheetBehavior.BottomSheetCallback callback)
    {
        mBottomSheetCallback = callback;
    }

    public void setOnOpenListener(@Nullable Runnable listener)
    {
        mOnOpenListener = listener;
    }

    public void setOnCloseListener(@Nullable Runnable listener)
    {
        mOnCloseListener = listener;
    }

    public boolean isOpen()
    {
        return mOpen;
    }

    public void openView()
    {
        // Marks the view open and runs the open listener on every call, even if it was open
        // already.
        mOpen = true;
        if (mParentBehavior != null)
        {
            mParentBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        if (mOnOpenListener != null)
        {
            mOnOpenListener.run();
        }
    }

    /**
     * @return false if the view was not open
     */
    public boolean closeView()
    {
        if (!mOpen)
        {
            return false;
        }
        // mOpen is cleared before collapsing the sheet, so the STATE_COLLAPSED callback this
        // causes finds it false and does not run the close listener a second time.
        mOpen = false;
        if (mParentBehavior != null)
        {
            mParentBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        if (mOnCloseListener != null)
        {
            mOnCloseListener.run();
        }
        return true;
    }

    /**
     * Called by the action button with the store picked last (null if none).
     */
    public interface ExtraViewButtonClickListener
    {
        void onClick(View clickedView, @Nullable StoreLocation store);
    }
}
