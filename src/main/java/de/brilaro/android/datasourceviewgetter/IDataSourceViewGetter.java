package de.brilaro.android.datasourceviewgetter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.core.concurrent.ListeningExecutorService;

import std.Optional;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTMimeType;

/**
 * Makes the views that show the objects of a data source in lists: folders, pictures, videos,
 * other files, and the row that is shown while a page of objects loads.
 */
public interface IDataSourceViewGetter {

    /**
     * The kinds of views; the ordinal is the adapter's item view type.
     */
    enum ViewType {
        Image,
        Video,
        Directory,
        Regular,
        LoadingPage
    }

    /**
     * Makes the views of the kinds; a getter has a default for each.
     */
    interface ViewCreator {
        View createViewImage(Context context);

        View createViewVideo(Context context, ListeningExecutorService threadpool);

        View createViewDirectory(Context context, ListeningExecutorService threadpool);

        View createViewRegular(Context context);

        View createViewLoadingPage(Context context);
    }

    /**
     * Hears when a view was made (or reused) for an object.
     */
    interface OnViewCreatedListener<D extends View, R extends View, L extends View, I extends View, V extends View> {
        void onCreatedViewDirectory(D view, int position, DTO dto, boolean isSelected);

        void onCreatedViewRegular(R view, int position, DTO dto, boolean isSelected);

        void onCreatedViewLoadingPage(L view, boolean isSelected);

        void onCreatedViewImage(I view, int position, Optional<DTO> dto, boolean isSelected);

        void onReusingViewImage(I view, int position, Optional<DTO> dto, boolean isSelected);

        void onCreatedViewVideo(V view, int position, DTO dto, boolean isSelected);
    }

    /**
     * @return the kind of view for the object
     */
    ViewType getViewType(DTO dto);

    /**
     * @param convertView a view of the same kind to reuse, or null
     */
    View getView(int position, DTO dto, View convertView, ViewGroup parent, boolean isSelected);

    /**
     * @return the row shown while more objects load
     */
    View getLoadingView(View convertView, ViewGroup parent);

    void registerListener(OnViewCreatedListener listener);

    void unregisterListener(OnViewCreatedListener listener);

    void setViewCreator(ViewCreator creator);

    void setPaddingTop(int paddingTop);

    /**
     * @param filter folders count only the files it takes
     */
    void setViewDirectoryMimeTypeFilter(DTMimeType.MimeType.Filter filter);

    void destroy();
}
