package de.brilaro.android.filepicker;

import std.datasource.abstractions.dao.Id;

/**
 * Pages through the objects of a query in the background; observers hear of each page.
 */
interface IAsyncDTOIterator {
    enum DataSetChangedSignal {
        /**
         * reading failed; the entries hold the error
         */
        Failed,
        /**
         * objects were added at the end
         */
        Appended,
        /**
         * the objects are new as a whole
         */
        Invalidated,
        NoChanges
    }

    void requestFirst();

    void requestLast() throws UnsupportedByDataSourceException;

    void requestSpecific(Id id) throws UnsupportedByDataSourceException;

    void requestNext();

    void requestPrevious() throws UnsupportedByDataSourceException;

    boolean hasNext();

    boolean hasPrevious();

    /**
     * Reads the current page again.
     */
    void requestRefresh();

    long getEstimatedSizeTillFirst();

    long getEstimatedSizeTillLast();

    long getEstimatedSizeTotal();

    /**
     * @param size how many objects are read around a requested one
     */
    void setRequestAdditionalSize(long size) throws UnsupportedByDataSourceException;

    long getRequestAdditionalSize() throws UnsupportedByDataSourceException;

    void setRequestMaxTotalSize(int size) throws UnsupportedByDataSourceException;

    void registerDataSetObserver(IDataSetObserver observer);

    void unregisterDataSetObserver(IDataSetObserver observer);

    void destroy();
}
