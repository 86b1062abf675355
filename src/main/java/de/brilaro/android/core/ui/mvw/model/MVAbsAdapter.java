package de.brilaro.android.core.ui.mvw.model;

import android.widget.BaseAdapter;

/**
 * Base of the adapters of modular view groups.
 */
public abstract class MVAbsAdapter extends BaseAdapter {
    /**
     * Tells the observers that items were added at the end.
     */
    public void notifyDataSetAdded() {
        notifyDataSetChanged();
    }
}
