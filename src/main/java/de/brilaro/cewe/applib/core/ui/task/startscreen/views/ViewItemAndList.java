/*
 * Shows a two-pane selector: a single-choice ListView of items in the right column, framed by an
 * optional header and footer, and a left pane showing a view for the checked item or for no
 * selection. Callers supply an Adapter, which the ListView reads through an anonymous ListAdapter
 * wrapper, and an optional OnChoice listener. Row clicks and setSelectedItem both run the shared
 * mOnItemSelected procedure, which swaps the left view and then reports the choice. setAdapter
 * must run before setSelectedItem, which reads mAdapter without a null check.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.brilaro.cewe.applib.core.R;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import std.Procedure;

public class ViewItemAndList<ItemType> extends SplitView23
{
    public interface OnChoice<ItemType>
    {
        /**
         * Called when a list element is chosen, or with null when nothing is chosen.
         */
        void onChoice(@Nullable ItemType choice);
    }


    /**
     * Positions run from 0 to getCount()-1. Left-side calls receive the current left content as
     * the view to reuse; getRightViewFor receives the ListView's recycled convertView, which may
     * be null.
     */
    public interface Adapter<ItemType>
    {
        int getCount();

        ItemType getItem(int pos);

        /**
         * View to show in the right list
         */
        View getRightViewFor(View reuse, int pos);

        /**
         * View to show on the left side when nothing is selected
         */
        View getLeftViewForNothing(View reuse);

        /**
         * View to show on the left side for the specific selection
         */
        View getLeftViewFor(View reuse, int pos);

        /**
         * A header on the right side
         */
        @Nullable View getRightHeader();

        /**
         * A footer on the right side
         */
        @Nullable View getRightFooter();
    }


    private ListView mList; // the list of items on right
    private Adapter<ItemType> mAdapter;
    /**
     * May be null; selections then update the left pane without any callback.
     */
    private OnChoice<ItemType> mOnChoice;
    private ViewHeaderContentFooter mRightColumn;
    private Procedure<Integer> mOnItemSelected; // executed if the list item has been selected or not


    /**
     * setAdapter builds the left pane and right header and footer at once; no choice is reported
     * during creation, because setAdapter never calls onChoice.
     */
    public static <ItemType> ViewItemAndList<ItemType> create(Context ctx, Adapter<ItemType> adapter, @Nullable OnChoice<ItemType> onChoice)
    {
        ViewItemAndList<ItemType> v = new ViewItemAndList<>(ctx);
        v.setAdapter(adapter);
        v.setOnChoice(onChoice);
        return v;
    }


    public ViewItemAndList(Context ctx)
    {
        super(ctx);
        mList = new ListView(getContext());

        // Single choice mode lets getCheckedItemPosition report exactly one checked row, which
        // getSelectedItem relies on.
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setClipToPadding(false);

        // With clipping to padding off, rows scroll into the bottom padding; if the dimension is
        // 8px, that padding is 24px.
        mList.setPadding(0, 0, 0, getContext().getResources().getDimensionPixelSize(R.dimen.disclaimer_padding_vertical) * 3);

        mRightColumn = new ViewHeaderContentFooter(ctx);
        setRightSideContent(mRightColumn);
        mRightColumn.setContent(mList);

        mOnItemSelected = new Procedure<Integer>()
        {
            @NotNull
            @Override
            public void apply(@NotNull Integer position)
            {
                // Any position outside 0..count-1, such as the -1 passed by setSelectedItem(null),
                // takes the no-selection branch.
                if (position >= 0 && position < mAdapter.getCount())
                {
                    // The current left view is passed as the reuse view, so the adapter may update
                    // it instead of building a new one.
                    setLeftSideContent(mAdapter.getLeftViewFor(getLeftSideContent(), position));
                    if (mOnChoice != null)
                    {
                        mOnChoice.onChoice(mAdapter.getItem(position));
                    }
                }
                else
                {
                    setLeftSideContent(mAdapter.getLeftViewForNothing(getLeftSideContent()));
                    if (mOnChoice != null)
                    {
                        mOnChoice.onChoice(null);
                    }
                }
            }
        };


        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row is marked checked before the procedure runs, so getSelectedItem called
                // inside onChoice already returns the clicked item.
                mList.setItemChecked(position, true);
                mOnItemSelected.apply(position);
            }
        });
    }


    public void setAdapter(@NotNull final Adapter<ItemType> adapter)
    {
        mAdapter = adapter;

        // Header and footer are replaced on every call and are null when the adapter supplies
        // none.
        mRightColumn.setHeader(mAdapter.getRightHeader());
        mRightColumn.setFooter(mAdapter.getRightFooter());

        // No reuse view is offered here, so the no-selection view is always built fresh.
        setLeftSideContent(adapter.getLeftViewForNothing(null));

        // The wrapper reads the mAdapter field at call time rather than capturing the adapter, so
        // it always serves the latest one set.
        mList.setAdapter(new ListAdapter()
        {
            // Observers are not stored, so nothing here tells the ListView when the wrapped
            // adapter's data changes.
            @Override
            public void registerDataSetObserver(DataSetObserver observer)
            {

            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer)
            {

            }

            @Override
            public int getCount()
            {
                if (mAdapter != null)
                {
                    return mAdapter.getCount();
                }

                return 0;
            }

            @Override
            public Object getItem(int position)
            {
                if (mAdapter != null)
                {
                    return mAdapter.getItem(position);
                }

                return null;
            }

            @Override
            public long getItemId(int position)
            {
                // The id is the position itself; with stable ids declared, each row's id follows
                // its position.
                return position;
            }

            @Override
            public boolean hasStableIds()
            {
                return true;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                if (mAdapter != null)
                {
                    return mAdapter.getRightViewFor(convertView, position);
                }
                return null;
            }

            // A single view type lets any recycled row view be handed to getRightViewFor.
            @Override
            public int getItemViewType(int position)
            {
                return 0;
            }

            @Override
            public int getViewTypeCount()
            {
                return 1;
            }

            @Override
            public boolean isEmpty()
            {
                if (mAdapter != null)
                {
                    return mAdapter.getCount() == 0;
                }
                else
                {
                    return true;
                }
            }

            @Override
            public boolean areAllItemsEnabled()
            {
                return true;
            }

            @Override
            public boolean isEnabled(int position)
            {
                return true;
            }
        });
    }

    public void setOnChoice(@Nullable OnChoice<ItemType> choice)
    {
        mOnChoice = choice;
    }

    public @Nullable ItemType getSelectedItem()
    {
        // With no row checked, ListView returns INVALID_POSITION (-1), which fails the range check
        // and yields null.
        Integer pos = mList.getCheckedItemPosition();
        if (pos != null && pos >= 0 && pos < mAdapter.getCount())
        {
            return mAdapter.getItem(pos);
        }
        else
        {
            return null;
        }
    }

    public void setSelectedItem(@Nullable ItemType selected)
    {
        // Clears all checks and requests a layout so rows redraw unchecked. apply(-1) then sets
        // the no-selection view again and calls onChoice(null).
        if (selected == null)
        {
            mList.clearChoices();
            mList.requestLayout();
            setLeftSideContent(mAdapter.getLeftViewForNothing(getLeftSideContent()));
            mOnItemSelected.apply(-1);
        }
        else
        {
            // Items are matched by reference identity and the first match wins. For items A, B, C,
            // passing B checks row 1 and reports B; an equal but distinct object is not found.
            for (int i = 0; i < mAdapter.getCount(); i++)
            {
                if (mAdapter.getItem(i) == selected)
                {
                    mList.setItemChecked(i, true);
                    mOnItemSelected.apply(i);
                    return;
                }
            }

            // Reached whenever no item is identical to the argument, including when the adapter is
            // empty.
            throw new RuntimeException("No such item");
        }
    }
}
