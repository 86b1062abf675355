/*
 * Builds a list-only store finder: an AdapterLocationSearch feeds a single-choice ListView, and a
 * tap either opens the given AbsExtraBottomView for that store or enables a selection button that
 * passes the pick to the chosen callback. Every finished search resets the pick through a data set
 * observer and, when the search was valid but empty, shows a message dialog before running the
 * optional no-stores callback.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.Locale;

import javax.annotation.Nullable;

import std.Optional;
import std.Procedure;
import std.concurrent.Exec;

/**
 * The store finder for devices without maps: the stores found in a list, nearest first. A picked
 * store either goes to the extra bottom view or is chosen with the selection button.
 */
public class ViewLocationFinderSimpleList extends CoordinatorLayout
{
    private final AdapterLocationSearch mAdapter;
    private final ListView mListView;
    private final Button mSelectButton;
    @Nullable
    private final AbsExtraBottomView mExtraBottomView;
    private final Procedure<Optional<StoreLocation>> mStoreChosenCallback;
    @Nullable
    private final Runnable mOnNoStoresFoundCallback;
    @Nullable
    private StoreLocation mSelectedStore;

    public ViewLocationFinderSimpleList(Context context, @Nullable Locale locale,
                                        Procedure<Optional<StoreLocation>> storeChosenCallback,
                                        int textResForSelection, @Nullable AbsExtraBottomView extraBottomView,
                                        @Nullable Runnable onNoStoresFoundCallback)
    {
        super(context);
        mStoreChosenCallback = storeChosenCallback;
        mExtraBottomView = extraBottomView;
        mOnNoStoresFoundCallback = onNoStoresFoundCallback;
        mAdapter = new AdapterLocationSearch(context, locale);
        setBackgroundColor(0xffffffff);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        mListView = new ListView(context);
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener((parent, view, position, id) -> onStoreClicked(mAdapter.getItem(position).getStoreLocation()));
        // Height 0 with weight 1 gives the list all the height the selection button leaves.
        content.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mSelectButton = new Button(context);
        mSelectButton.setText(textResForSelection);
        // Starts disabled until a store is tapped; onResults disables it again.
        mSelectButton.setEnabled(false);
        mSelectButton.setOnClickListener(v -> mStoreChosenCallback.apply(getSelectedStore()));
        // The button is only shown without an extra bottom view; with one, the bottom view's own
        // action button takes its place, while this button still exists and is enabled or
        // disabled.
        if (extraBottomView == null)
        {
            content.addView(mSelectButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                         ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (extraBottomView != null)
        {
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Setting the behavior on the layout params makes the CoordinatorLayout drive the
            // bottom view as a sheet; BottomSheetBehavior.from then fetches that same behavior.
            params.setBehavior(new BottomSheetBehavior());
            addView(extraBottomView, params);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(extraBottomView);
            // A peek height of 0 hides the collapsed sheet completely, so it only shows once
            // openView expands it.
            behavior.setPeekHeight(0);
            // Hands the behavior to the bottom view so its open state follows drags and so
            // openView and closeView can move the sheet.
            extraBottomView.setParentBottomSheetBehavior(behavior);
        }

        mAdapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                // Runs after each notifyDataSetChanged, that is once per finished search.
                onResults();
            }
        });
    }

    private void onStoreClicked(StoreLocation store)
    {
        mSelectedStore = store;
        mSelectButton.setEnabled(true);
        if (mExtraBottomView != null)
        {
            // The extra view is built for the store first, then the sheet expands; tapping another
            // store while open reloads it.
            mExtraBottomView.onStoreSelected(store);
            mExtraBottomView.openView();
        }
    }

    private void onResults()
    {
        // The old pick is dropped because the list now holds a new result.
        mSelectedStore = null;
        mSelectButton.setEnabled(false);
        mListView.clearChoices();
        if (mAdapter.hasFinishedValidSearchWithoutResult())
        {
            Dlg.buildMessage(getContext())
               .setMessage(R.string.locfinder_no_stores_nearby)
               .addButtonClose(d ->
                               {
                                   d.dismiss();
                                   if (mOnNoStoresFoundCallback != null)
                                   {
                                       // Only runs after the user closes the dialog.
                                       mOnNoStoresFoundCallback.run();
                                   }
                               }).create().show();
        }
    }

    public void search(LocationQuery query)
    {
        Exec.assertMainThread();
        mAdapter.search(getContext(), query);
    }

    /**
     * Empty when nothing is picked.
     */
    public Optional<StoreLocation> getSelectedStore()
    {
        return mSelectedStore == null ? Optional.none() : Optional.some(mSelectedStore);
    }

    /**
     * @return true if an open extra view was closed
     */
    public boolean closeExtraView()
    {
        // False without an extra bottom view, or when it was not open.
        return mExtraBottomView != null && mExtraBottomView.closeView();
    }
}
