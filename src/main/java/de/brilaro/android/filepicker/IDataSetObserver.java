package de.brilaro.android.filepicker;

/**
 * Hears when the objects of an {@link IAsyncDTOIterator} change.
 */
interface IDataSetObserver {
    void onDataSetChanged(IDataSetChangedEvent event);
}
