package de.brilaro.android.core.ui.model;

import android.view.View;
import android.view.ViewGroup;

/**
 * An adapter that can give a cheap view of the right size for an item, to measure the item
 * without building its full view.
 */
public interface IAdapterViewSize {
    View getSize(int position, View convertView, ViewGroup parent);
}
