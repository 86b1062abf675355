package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.brilaro.android.core.ui.model.AdapterArray;

/**
 * Several drop-down spinners below each other, each under its section head, one per adapter. A
 * choice in any of them is reported with the adapter, the chosen position and the spinner's index.
 */
public class ViewPriceListSpinnerAndroidStyle extends LinearLayout {

    public interface OnItemChangedListener {
        /**
         * @param group the position chosen in the adapter
         * @param child the index of the spinner (the adapter's place in setMultipleAdapters)
         */
        void onItemChanged(AdapterArray<?> adapter, int group, int child);
    }

    private Spinner[] mSpinners = new Spinner[0];
    private TextView[] mHeads = new TextView[0];
    private AdapterArray<?>[] mAdapters = new AdapterArray<?>[0];
    private OnItemChangedListener mListener;
    private DataSetObserver[] mObservers = new DataSetObserver[0];

    public ViewPriceListSpinnerAndroidStyle(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * Builds one spinner per adapter (replacing earlier ones).
     *
     * @param heads               the section head of each spinner (may be shorter or null)
     * @param hideSingleChoices   hides a spinner and its head while its adapter has at most one entry
     */
    public void setMultipleAdapters(AdapterArray<?>[] adapters, String[] heads, boolean hideSingleChoices) {
        removeAllViews();
        for (int i = 0; i < mObservers.length; i++) {
            if (mObservers[i] != null) {
                mAdapters[i].unregisterDataSetObserver(mObservers[i]);
            }
        }
        mObservers = new DataSetObserver[adapters.length];
        mAdapters = adapters;
        mSpinners = new Spinner[adapters.length];
        mHeads = new TextView[adapters.length];
        for (int i = 0; i < adapters.length; i++) {
            final int index = i;
            TextView head = new TextView(getContext());
            if (heads != null && i < heads.length) {
                head.setText(heads[i]);
            }
            Spinner spinner = new Spinner(getContext(), Spinner.MODE_DROPDOWN);
            spinner.setAdapter(adapters[i]);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (mListener != null) {
                        mListener.onItemChanged(mAdapters[index], position, index);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mHeads[i] = head;
            mSpinners[i] = spinner;
            if (hideSingleChoices) {
                mObservers[i] = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        updateVisibility(index);
                    }
                };
                adapters[i].registerDataSetObserver(mObservers[i]);
                updateVisibility(index);
            }
            addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void updateVisibility(int index) {
        if (mSpinners[index] == null) {
            return;
        }
        int visibility = mAdapters[index].getCount() <= 1 ? GONE : VISIBLE;
        mSpinners[index].setVisibility(visibility);
        mHeads[index].setVisibility(visibility);
    }

    public void setOnItemChangedListener(OnItemChangedListener listener) {
        mListener = listener;
    }

    public Spinner getSpinner(int index) {
        return mSpinners[index];
    }

    /**
     * @return the position chosen in the spinner of the adapter, -1 for an adapter that has none
     */
    public int getSelectedPositionByAdapter(AdapterArray<?> adapter) {
        for (int i = 0; i < mAdapters.length; i++) {
            if (mAdapters[i] == adapter) {
                return Math.max(0, mSpinners[i].getSelectedItemPosition());
            }
        }
        return -1;
    }

    /**
     * Chooses the position in the spinner of the adapter (if it has that many entries).
     */
    public void selectChildBy(AdapterArray<?> adapter, int position) {
        for (int i = 0; i < mAdapters.length; i++) {
            if (mAdapters[i] == adapter && position < adapter.getCount()) {
                mSpinners[i].setSelection(position);
            }
        }
    }

    public void setBackgroundForSpinner(int index, int color) {
        mSpinners[index].setBackgroundColor(color);
    }
}
