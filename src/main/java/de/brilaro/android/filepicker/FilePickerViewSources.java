package de.brilaro.android.filepicker;

import android.support.annotation.Nullable;
import android.view.View;

import java.util.List;

import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.views.IBitmapInfoProvider;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Task;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * The root view of a file picker that lists the sources (as a centered grid or a horizontal
 * list, see {@link ViewSources}). A tap on a source asks the picker, through
 * {@link OnOpenSourceListener}, to open its root directory. This view has no location of its own:
 * going up is not possible and the current location is none.
 */
class FilePickerViewSources implements ImplFilePickerBasic.IFilePickerView {

    /**
     * Hears when the user opens a source.
     */
    interface OnOpenSourceListener {
        void onOpenSource(ISourceManager.ISource source, Id id);
    }

    private final ContextProvider mContextProvider;
    private final IFileSelection mSelection;
    private final IViewSources mViewSources;
    private IFilePicker.OnChangeIdListener mOnChangeIdListener;
    private IFilePicker.OnChangeLocNameListener mOnChangeLocNameListener;
    private IFilePicker.OnHasFilesChangedListener mOnHasFilesChangedListener;
    private OnGoUpListener mOnGoUpListener;
    private boolean mGrayoutOfflineSources;

    FilePickerViewSources(ContextProvider contextProvider, FilePickerSettings.ViewTypeRoot viewType,
                          IFileSelection selection) {
        mContextProvider = contextProvider;
        mSelection = selection;
        mViewSources = new ViewSources(contextProvider.getContext(), viewType);
    }

    void setOnOpenSourceListener(OnOpenSourceListener listener) {
        mViewSources.setOnOpenSourceListener(listener);
    }

    /**
     * @param grayout true: sources that are offline are drawn gray
     */
    void setGrayoutOfflineSources(boolean grayout) {
        mGrayoutOfflineSources = grayout;
        mViewSources.setGrayoutOfflineSources(grayout);
    }

    /**
     * Builds the list of sources (anew) and gives this view; there is nothing to read.
     */
    @Override
    public Task<View> load(IFilePicker.LocationSettings settings) {
        mViewSources.setUpSourceAdapter(mContextProvider, mSelection);
        mViewSources.setGrayoutOfflineSources(mGrayoutOfflineSources);
        if (mOnChangeIdListener != null) {
            mOnChangeIdListener.onHasChangedId(null, Optional.none());
        }
        if (mOnChangeLocNameListener != null) {
            mOnChangeLocNameListener.onHasChangedLocName(Optional.none());
        }
        if (mOnHasFilesChangedListener != null) {
            mOnHasFilesChangedListener.onHasFilesChanged(false);
        }
        return Task.create(Result.ok(getView()));
    }

    @Override
    public void onViewRemove() {
        mViewSources.onViewRemove();
    }

    @Override
    public View getView() {
        return mViewSources.getView();
    }

    /**
     * The sources are the top: the task fails with {@link FPError.FPErrType#CannotGoUp}.
     */
    @Override
    public Task<None> goUp() {
        return Task.create(Result.<None, FPError>err(new FPError(FPError.FPErrType.CannotGoUp)));
    }

    @Override
    public void setOnGoUpListener(OnGoUpListener l) {
        mOnGoUpListener = l;
    }

    @Override
    public void setOnChangeIdListener(IFilePicker.OnChangeIdListener l) {
        mOnChangeIdListener = l;
    }

    @Override
    public void setOnChangeLocNameListener(IFilePicker.OnChangeLocNameListener l) {
        mOnChangeLocNameListener = l;
    }

    @Override
    public void setOnHasFilesChangedListener(IFilePicker.OnHasFilesChangedListener l) {
        mOnHasFilesChangedListener = l;
    }

    @Override
    public void useSourcePrefixForLocName(boolean enable) {
    }

    @Override
    public Optional<Id> getCurrentLocation() {
        return Optional.none();
    }

    @Override
    public Optional<IFilePicker.LocationSettings> getLocation() {
        return Optional.none();
    }

    /**
     * Sources are not filtered by mime type.
     */
    @Override
    public void setFilterMimeType(DTMimeType.MimeType.Filter mimeType) {
    }

    @Override
    public void setContentPadding(int left, int top, int right, int bottom) {
        mViewSources.setPaddingLayout(left, top, right, bottom);
    }

    @Override
    public void setSelectionStartMode(IFilePicker.SelectionStartMode selectionStartMode) {
    }

    @Override
    public MVW_BasicScrollList getScrollListForDnD() {
        return mViewSources.getScrollList();
    }

    /**
     * Sources cannot be long-pressed or double-clicked; only a tap opens them.
     */
    @Override
    public void setLongPressListener(IFilePicker.OnLongPressListener longPressListener) {
    }

    @Override
    public void setDoubleClickListener(IFilePicker.OnDoubleClickListener doubleClickListener) {
    }

    @Override
    public void addBitmapInfoProvider(List<IBitmapInfoProvider> providers) {
    }

    @Override
    public void notifyDataSetInvalidated() {
        MVW_BasicScrollList<?> l = mViewSources.getScrollList();
        if (l != null && l.getAdapter() instanceof android.widget.BaseAdapter) {
            ((android.widget.BaseAdapter) l.getAdapter()).notifyDataSetInvalidated();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        MVW_BasicScrollList<?> l = mViewSources.getScrollList();
        if (l != null && l.getAdapter() instanceof android.widget.BaseAdapter) {
            ((android.widget.BaseAdapter) l.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void destroy() {
        mViewSources.destroyView();
    }

    /**
     * A tap on a source opens it (see {@link #setOnOpenSourceListener}); file clicks do not exist
     * here.
     */
    @Override
    public void setOnClickListener(IFilePicker.OnClickListener onClickListener) {
    }

    @Override
    public void setCustomRootId(@Nullable Id id) {
    }

    @Override
    public void clearErrorQueue() {
    }
}
