/*
 * Builds the picker's flattened root: load keeps the visible sources that are not online, lists
 * each source's root in a limited background task, keeps the entries that are directories with an
 * id, and then on the main thread replaces the rows of a vertical LinearLayout inside a
 * ScrollView. Every row shares one view getter, the two single-thread executors, the selection and
 * the error queue. A tap on a file goes first to the picker's click listener and otherwise toggles
 * the file's id in the selection. A tap on a row goes to the open-directory listener. destroy sets
 * a flag so that a load still running builds no rows, then frees the getter and shuts down both
 * executors.
 */
package de.brilaro.android.filepicker;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.datasourceviewgetter.ImplDataSourceViewGetter;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * The root view of a file picker that shows the folders of all local sources at once: one row per
 * folder (a {@link ViewFolderFlattenOut}) with its title and its first files in a horizontal list.
 * A tap on a file toggles it in the selection; a tap on the row itself asks the picker, through
 * {@link OnOpenDirectoryListener}, to open the folder. Online sources are left out (their folders
 * would have to be read over the network for every row).
 * <p>
 * The folders are the directories directly under the root of each source, read in the background
 * by {@link #load}.
 */
class FilePickerViewSourcesFlattenOut implements ImplFilePickerBasic.IFilePickerView {

    /**
     * Hears when the user opens a folder.
     */
    interface OnOpenDirectoryListener {
        /**
         * dto is the folder's entry from the listing of its source's root, and view is the row
         * that was tapped.
         */
        void onOpenDirectory(ISourceManager.ISource source, DTO dto, View view);
    }

    private final ContextProvider mContextProvider;
    private final ServicePermissions<?> mServicePermissions;
    private final IFilePickerLoadingViewControl mLoadingView;
    private final IFileSelection mSelection;
    private final FilePickerSettings.ViewTypeFiles mViewTypeFiles;
    /**
     * Built on the context and SM.getDSP() and shared by every row, so all rows draw through one
     * getter; it is freed in destroy.
     */
    private final ImplDataSourceViewGetter mViewGetter;
    /**
     * A single thread, handed to every row and stopped with shutdownNow in destroy.
     */
    private final ExecutorService mExecMain;
    /**
     * A single-thread executor shared by all rows and also stopped in destroy.
     */
    private final ListeningExecutorService mVideoExecutor;
    private final ScrollView mScrollView;
    private final LinearLayout mRows;
    /**
     * Mirrors the children of mRows. removeRows clears both together, and notifyDataSetChanged
     * walks this list.
     */
    private final List<ViewFolderFlattenOut> mFolderViews = new ArrayList<>();
    /**
     * The identity hash makes the tag unique per instance, so the indicator can tell this view's
     * loading apart from that of other parts of the picker.
     */
    private final String mLoadingTag = "FlattenOut@" + Integer.toHexString(System.identityHashCode(this));
    /**
     * Not final because clearErrorQueue swaps it; each row receives the queue that is current when
     * showFolders builds it.
     */
    private JoinedErrorQueue mErrorQueue = new JoinedErrorQueue();
    private OnOpenDirectoryListener mOnOpenDirectoryListener;
    private IFilePicker.OnChangeIdListener mOnChangeIdListener;
    private IFilePicker.OnChangeLocNameListener mOnChangeLocNameListener;
    private IFilePicker.OnHasFilesChangedListener mOnHasFilesChangedListener;
    private IFilePicker.OnClickListener mOnClickListener;
    private OnGoUpListener mOnGoUpListener;
    /**
     * Set by destroy and checked in showFolders, so a load that finishes after destroy adds no
     * rows.
     */
    private boolean mDestroyed;

    FilePickerViewSourcesFlattenOut(ContextProvider contextProvider,
                                    ServicePermissions<?> servicePermissions,
                                    IFilePickerLoadingViewControl loadingView,
                                    IFileSelection selection,
                                    FilePickerSettings.VTR_FlattenOut viewType,
                                    FilePickerSettings.ViewTypeFiles viewTypeFiles) {
        mContextProvider = contextProvider;
        mServicePermissions = servicePermissions;
        mLoadingView = loadingView;
        mSelection = selection;
        mViewTypeFiles = viewTypeFiles;
        Context context = contextProvider.getContext();
        mViewGetter = new ImplDataSourceViewGetter(context, SM.getDSP());
        mViewGetter.setUseQuadsEnabled(false);
        mExecMain = Exec.newFixedThreadPool(1, "FlattenOutPages", Thread.NORM_PRIORITY);
        mVideoExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1));
        mScrollView = new ScrollView(context);
        mRows = new LinearLayout(context);
        mRows.setOrientation(LinearLayout.VERTICAL);
        // The rows fill the width and wrap their height, so the ScrollView can scroll over all of
        // them.
        mScrollView.addView(mRows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    void setOnOpenDirectoryListener(OnOpenDirectoryListener listener) {
        mOnOpenDirectoryListener = listener;
    }

    /**
     * A source and one of its folders.
     */
    private static final class Folder {
        final ISourceManager.ISource source;
        final DTO dto;

        Folder(ISourceManager.ISource source, DTO dto) {
            this.source = source;
            this.dto = dto;
        }
    }

    /**
     * Reads the folders of the local sources in the background and builds a row for each.
     */
    @Override
    public Task<View> load(IFilePicker.LocationSettings settings) {
        if (mLoadingView != null) {
            // wait is true, so the indicator shows only if reading takes a while. It must be
            // switched off under the same tag in whenDone.
            mLoadingView.enabledLoading(mLoadingTag, true, true);
        }
        // The sources are filtered on the calling thread before the task starts, so the background
        // step works only on this snapshot.
        final List<ISourceManager.ISource> sources = new ArrayList<>();
        for (ISourceManager.ISource s : SM.get().getSources()) {
            if (s.isVisible() && !s.isOnlineSource()) {
                sources.add(s);
            }
        }
        // The lambda always returns Result.ok, so readFolders has no error path of its own.
        return Task.create(Exec.inLimitedBackground(), () -> Result.ok(readFolders(sources)))
                .<View>whenDone(Exec.inMain(), r -> {
                    // Switched off before the error check, so the indicator goes away on both the
                    // ok path and the error path.
                    if (mLoadingView != null) {
                        mLoadingView.disableLoading(mLoadingTag);
                    }
                    if (r.hasErr()) {
                        return Result.err(r.getErr());
                    }
                    List<Folder> folders = r.get();
                    showFolders(folders);
                    // The same ScrollView that getView returns.
                    return Result.ok((View) mScrollView);
                });
    }

    /**
     * Runs on the background thread and reads the sources one after another. Example: a root
     * holding 3 directories, one of them without a DTId, and 1 file yields 2 folders. A source
     * whose root throws or whose listing fails adds nothing, so the result can be empty.
     */
    private List<Folder> readFolders(List<ISourceManager.ISource> sources) {
        List<Folder> res = new ArrayList<>();
        for (ISourceManager.ISource source : sources) {
            Id root;
            try {
                root = source.getRootDirectory();
            } catch (Throwable t) {
                continue;
            }
            Result<List<DTO>, DSErr> children = DS.list(SM.getDSP(), root);
            if (children.hasErr()) {
                // a source that cannot be read now is left out
                continue;
            }
            for (DTO d : children.get()) {
                // An entry with no entry type counts as Regular and is dropped. The DTId is
                // required because rows and the selection work by id.
                if (d.get(DTEntryType.class, DTEntryType.EntryType.Regular) == DTEntryType.EntryType.Directory
                        && d.has(DTId.class)) {
                    res.add(new Folder(source, d));
                }
            }
        }
        return res;
    }

    /**
     * Runs on the main thread from load's whenDone.
     */
    private void showFolders(List<Folder> folders) {
        if (mDestroyed) {
            return;
        }
        // Clears the old rows first, so a repeated load does not add the same folders twice.
        removeRows();
        for (final Folder f : folders) {
            final ViewFolderFlattenOut row = new ViewFolderFlattenOut(mContextProvider, mServicePermissions, mExecMain,
                    mVideoExecutor, mSelection, mViewTypeFiles, mViewGetter, mErrorQueue);
            // Each lambda captures its own Folder, so a click reports the source of the row it
            // came from.
            row.setOnClickedFileListener((view, item) -> onClickedFile(f.source, item, view));
            row.setOnClickListener(v -> {
                if (mOnOpenDirectoryListener != null) {
                    mOnOpenDirectoryListener.onOpenDirectory(f.source, f.dto, v);
                }
            });
            mRows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setFolder(f.source, f.dto);
            mFolderViews.add(row);
        }
        if (mOnChangeIdListener != null) {
            // This view shows no single location, so listeners get a null source, no id and no
            // location name.
            mOnChangeIdListener.onHasChangedId(null, Optional.none());
        }
        if (mOnChangeLocNameListener != null) {
            mOnChangeLocNameListener.onHasChangedLocName(Optional.none());
        }
        if (mOnHasFilesChangedListener != null) {
            // True as soon as there is one folder row, whatever files the rows hold.
            mOnHasFilesChangedListener.onHasFilesChanged(!folders.isEmpty());
        }
    }

    /**
     * The click listener may take the click (returns true); otherwise the file is toggled in the
     * selection.
     */
    private void onClickedFile(ISourceManager.ISource source, DTO item, View view) {
        if (item == null) {
            return;
        }
        // A listener that returns true takes the click, and the selection stays as it is.
        if (mOnClickListener != null && mOnClickListener.onHasClickedFile(source, item, view)) {
            return;
        }
        Result<Id, DSErr> id = item.get(DTId.class);
        // An item whose id cannot be read cannot be selected, so the tap does nothing.
        if (id.hasErr()) {
            return;
        }
        // Toggle: an id already in the selection is deselected, and one not in it is selected.
        if (mSelection.has(id.get())) {
            mSelection.deselect(id.get());
        } else {
            mSelection.select(id.get());
        }
    }

    private void removeRows() {
        mRows.removeAllViews();
        mFolderViews.clear();
    }

    @Override
    public void onViewRemove() {
        removeRows();
    }

    @Override
    public View getView() {
        return mScrollView;
    }

    /**
     * This view is the top: the task fails with {@link FPError.FPErrType#CannotGoUp}.
     */
    @Override
    public Task<None> goUp() {
        // Returns a task that has already failed, since nothing lies above this view.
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
        // There is no single current folder here, so both location getters return none.
        return Optional.none();
    }

    @Override
    public Optional<IFilePicker.LocationSettings> getLocation() {
        return Optional.none();
    }

    /**
     * The rows filter by the mime type filter of their source.
     */
    @Override
    public void setFilterMimeType(DTMimeType.MimeType.Filter mimeType) {
    }

    @Override
    public void setContentPadding(int left, int top, int right, int bottom) {
        // The padding goes on the inner layout, so it scrolls along with the rows.
        mRows.setPadding(left, top, right, bottom);
    }

    @Override
    public void setSelectionStartMode(IFilePicker.SelectionStartMode selectionStartMode) {
    }

    /**
     * The rows have a list each; there is no single list to drag from.
     */
    @Override
    public MVW_BasicScrollList getScrollListForDnD() {
        // Callers get null here.
        return null;
    }

    @Override
    public void setLongPressListener(IFilePicker.OnLongPressListener longPressListener) {
    }

    @Override
    public void setDoubleClickListener(IFilePicker.OnDoubleClickListener doubleClickListener) {
    }

    @Override
    public void addBitmapInfoProvider(List<IBitmapInfoProvider> providers) {
        // The providers go to the shared getter and so apply to every row.
        mViewGetter.addCustomInfoProvider(providers);
    }

    @Override
    public void notifyDataSetInvalidated() {
        // Reads all folders again and rebuilds the rows; the returned task is not kept.
        load(null);
    }

    @Override
    public void notifyDataSetChanged() {
        // Redraws the existing rows without reading the folders again.
        for (ViewFolderFlattenOut v : mFolderViews) {
            v.invalidate();
        }
    }

    @Override
    public void destroy() {
        // Set first, so a load result that arrives later is dropped by showFolders.
        mDestroyed = true;
        removeRows();
        mViewGetter.destroy();
        // After shutdownNow the executors take no new work; the mDestroyed check keeps rows that
        // would use them from being built.
        mExecMain.shutdownNow();
        mVideoExecutor.shutdownNow();
    }

    @Override
    public void setOnClickListener(IFilePicker.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public void setCustomRootId(@Nullable Id id) {
    }

    @Override
    public void clearErrorQueue() {
        // Rows built by later loads get the new empty queue.
        mErrorQueue = new JoinedErrorQueue();
    }
}
