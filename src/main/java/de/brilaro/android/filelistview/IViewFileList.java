package de.brilaro.android.filelistview;

import android.view.View;

import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;

/**
 * A scrolling view of the files of a {@link de.brilaro.android.filelist.FileList}; build it with
 * {@link ViewFileListBuilder}.
 */
public interface IViewFileList {
    /**
     * @return the view to add to the screen: the scrolling list
     *         ({@link de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList})
     */
    View getView();

    /**
     * The listener hears each view made or reused for a file (to decorate it).
     */
    void registerListener(IDataSourceViewGetter.OnViewCreatedListener listener);

    void unregisterListener(IDataSourceViewGetter.OnViewCreatedListener listener);

    /**
     * Scrolls the list to the position (pixels from the start of its content).
     */
    void scrollTo(int x, int y);

    /**
     * Frees the views; the list is not used afterwards.
     */
    void destroy();
}
