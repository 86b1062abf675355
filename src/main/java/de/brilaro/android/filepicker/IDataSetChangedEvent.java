package de.brilaro.android.filepicker;

import java.util.List;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;

/**
 * A change of the objects of an {@link IAsyncDTOIterator}.
 */
interface IDataSetChangedEvent {
    IAsyncDTOIterator getIterator();

    /**
     * @return the objects read so far
     */
    Result<List<DTO>, DSErr> getEntries();

    /**
     * @return the number of the request this event answers
     */
    long getToken();

    IAsyncDTOIterator.DataSetChangedSignal getType();
}
