/*
 * Declares the view that lists a picker's sources: its adapters and scroll list, graying out of
 * offline sources, a listener for opening a source, and padding. setUpSourceAdapter builds the
 * adapters from a context and the selection, and destroyView frees them.
 */
package de.brilaro.android.filepicker;

import android.view.View;
import android.widget.Adapter;

import java.util.List;

import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;

/**
 * A view of the sources of a file picker.
 */
interface IViewSources {
    List<Adapter> getAdapters();

    MVW_BasicScrollList getScrollList();

    void setGrayoutOfflineSources(boolean grayout);

    void setOnOpenSourceListener(FilePickerViewSources.OnOpenSourceListener listener);

    void setPaddingLayout(int left, int top, int right, int bottom);

    /**
     * Frees the adapters.
     */
    void destroyView();

    void onViewRemove();

    void setUpSourceAdapter(ContextProvider contextProvider, IFileSelection fileSelection);

    View getView();
}
