package de.brilaro.android.filepicker;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.core.concurrent.ListeningExecutorService;

import std.Destroyable;
import std.Err;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * The objects of one directory of a source, for the file picker's lists. {@link #refresh} reads the
 * directory page by page in the background until it is complete; after each page the list is
 * filtered (mime type filter; objects without a mime type, like folders, always stay) and sorted
 * anew on the main thread. While pages are still missing a loading row ends the list; its item is
 * null.
 * <p>
 * The data sources answer the plain "children of an id" query, so the order is made here and
 * not by the data source.
 */
public class DTOAdapter extends MVAbsAdapter implements Destroyable, IAdapterViewSize, IAdapterId {

    /**
     * Hears when reading the directory failed (on the main thread).
     */
    public interface OnErrorListener {
        void onError(DTOAdapter adapter, Err<?> error);
    }

    /**
     * Hears when a refresh has its first answer (on the main thread).
     */
    public interface OnRefreshedListener {
        void onRefreshed(IAsyncDTOIterator.DataSetChangedSignal state);
    }

    private static final String LOADING_TAG = "DTOAdapter";

    private final ContextProvider mContextProvider;
    private final ISourceManager.ISource mSource;
    private final IDataSourceViewGetter mViewGetter;
    private final Id mParentId;
    private final IFilePickerLoadingViewControl mLoadingView;
    private final OnErrorListener mOnError;
    private final DTMimeType.MimeType.Filter mFilter;
    private final FilePickerSettings.Sorting mSorting;
    private final Executor mExecutor;
    private final ListeningExecutorService mVideoExecutor;
    private final String mLoadingTag = LOADING_TAG + "@" + Integer.toHexString(System.identityHashCode(this));

    private List<DTO> mEntries = Collections.emptyList();
    private boolean mComplete;
    private boolean mPrepareViews;
    private IFilePicker.OnHasFilesChangedListener mOnHasFilesChanged;
    private Boolean mLastHasFiles;
    private ServicePermissions<?> mPermissions;
    private ServicePermissions.Feature mRequiredFeature;
    private AsyncDTOIterator mIterator;
    private int mLoadedRaw;
    private final IDataSetObserver mObserver = this::onDataSetChanged;
    private final List<OnRefreshedListener> mPendingRefresh = new ArrayList<>();
    private boolean mDestroyed;

    /**
     * @param onError   hears of read errors; may be null
     * @param filter    the mime types shown (null: all)
     * @param sorting   the order of the objects
     */
    public DTOAdapter(ContextProvider contextProvider, ISourceManager.ISource source,
                      IDataSourceViewGetter viewGetter, Id parentId,
                      IFilePickerLoadingViewControl loadingView, OnErrorListener onError,
                      DTMimeType.MimeType.Filter filter, FilePickerSettings.Sorting sorting) {
        this(contextProvider, source, viewGetter, parentId, loadingView, onError, filter, null, null, sorting);
    }

    /**
     * @param execMain          the executor the pages arrive on (null: the main thread)
     * @param videoExecutor     the thread pool of video thumbnails (may be null)
     */
    public DTOAdapter(ContextProvider contextProvider, ISourceManager.ISource source,
                      IDataSourceViewGetter viewGetter, Id parentId,
                      IFilePickerLoadingViewControl loadingView, OnErrorListener onError,
                      DTMimeType.MimeType.Filter filter, Executor execMain,
                      ListeningExecutorService videoExecutor, FilePickerSettings.Sorting sorting) {
        mContextProvider = contextProvider;
        mSource = source;
        mViewGetter = viewGetter;
        mParentId = parentId;
        mLoadingView = loadingView;
        mOnError = onError;
        mFilter = filter;
        mSorting = sorting == null ? FilePickerSettings.Sorting.LastModifiedDescending : sorting;
        mExecutor = execMain == null ? Exec.inMain() : execMain;
        mVideoExecutor = videoExecutor;
    }

    public ISourceManager.ISource getSourceOfParentId() {
        return mSource;
    }

    public Id getParentId() {
        return mParentId;
    }

    public ContextProvider getContextProvider() {
        return mContextProvider;
    }

    /**
     * Reading starts only when the feature is granted; a refusal is reported as PermissionDenied.
     */
    public void requireFeatures(ServicePermissions<?> permissions, ServicePermissions.Feature feature) {
        mPermissions = permissions;
        mRequiredFeature = feature;
    }

    /**
     * @param enabled true: the views are made with the sizes of the objects (not square)
     */
    public void setPrepareViewsEnabled(boolean enabled) {
        mPrepareViews = enabled;
    }

    /**
     * The listener hears whether the directory has objects, each time that changes.
     */
    public void setOnHasFilesChangedListener(IFilePicker.OnHasFilesChangedListener listener) {
        mOnHasFilesChanged = listener;
    }

    /**
     * @return true when every page of the directory was read
     */
    public boolean isComplete() {
        return mComplete;
    }

    /**
     * Reads the directory (anew).
     *
     * @param onRefreshed hears the first answer; may be null
     */
    public void refresh(OnRefreshedListener onRefreshed) {
        main(() -> {
            if (mDestroyed) {
                return;
            }
            if (onRefreshed != null) {
                mPendingRefresh.add(onRefreshed);
            }
            if (mPermissions != null && mRequiredFeature != null && !mPermissions.isGranted(mRequiredFeature)) {
                mPermissions.request(mRequiredFeature).whenDone(Exec.inMain(), r -> {
                    if (r.isOk()) {
                        startReading();
                    } else {
                        fail(new DSErr(DSErr.DSErrType.PermissionDenied, "permission " + mRequiredFeature + " refused"));
                    }
                    return Result.none();
                });
                return;
            }
            startReading();
        });
    }

    private static void main(Runnable r) {
        if (Exec.isMainThread()) {
            r.run();
        } else {
            Exec.inMain().submit(r);
        }
    }

    private void startReading() {
        if (mDestroyed) {
            return;
        }
        if (mLoadingView != null) {
            mLoadingView.enabledLoading(mLoadingTag, true, true);
        }
        // a refresh reads the directory from the start with a new iterator
        if (mIterator != null) {
            mIterator.unregisterDataSetObserver(mObserver);
            mIterator.destroy();
        }
        DSQuery.Query<DTO> query = Queries.getMaster(QueryByFilterIdChildren.class)
                .create(DSQuery.ProjectionBuilder.<DTO>all(), mParentId);
        mIterator = new AsyncDTOIterator(mExecutor, mSource.getDataSource(), query);
        mLoadedRaw = 0;
        mIterator.registerDataSetObserver(mObserver);
        mIterator.requestFirst();
    }

    private void onDataSetChanged(IDataSetChangedEvent event) {
        main(() -> {
            if (mDestroyed || event.getIterator() != mIterator) {
                return;
            }
            IAsyncDTOIterator.DataSetChangedSignal type = event.getType();
            if (type == IAsyncDTOIterator.DataSetChangedSignal.Failed) {
                mComplete = true;
                notifyRefreshed(type);
                DSErr err = event.getEntries().getErr();
                fail(err);
                return;
            }
            List<DTO> all = event.getEntries().get();
            mEntries = filterAndSort(all);
            int added = all.size() - mLoadedRaw;
            mLoadedRaw = all.size();
            // A full page holds the page size plus one object; a shorter page (or none) was the
            // last one, and the iterator sends no event for a request past the end.
            if (type == IAsyncDTOIterator.DataSetChangedSignal.NoChanges || added < pageSize() + 1) {
                mComplete = true;
            } else {
                mComplete = false;
                mIterator.requestNext();
            }
            if (mComplete && mLoadingView != null) {
                mLoadingView.disableLoading(mLoadingTag);
            }
            if (type == IAsyncDTOIterator.DataSetChangedSignal.Invalidated) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
            notifyRefreshed(type);
            notifyHasFiles();
        });
    }

    private long pageSize() {
        try {
            return mIterator.getRequestAdditionalSize();
        } catch (UnsupportedByDataSourceException e) {
            return 0;
        }
    }

    private void fail(Err<?> err) {
        mComplete = true;
        if (mLoadingView != null) {
            mLoadingView.disableLoading(mLoadingTag);
        }
        notifyRefreshed(IAsyncDTOIterator.DataSetChangedSignal.Failed);
        notifyDataSetChanged();
        if (mOnError != null) {
            mOnError.onError(this, err);
        }
    }

    private void notifyRefreshed(IAsyncDTOIterator.DataSetChangedSignal type) {
        if (mPendingRefresh.isEmpty()) {
            return;
        }
        List<OnRefreshedListener> l = new ArrayList<>(mPendingRefresh);
        mPendingRefresh.clear();
        for (OnRefreshedListener r : l) {
            r.onRefreshed(type);
        }
    }

    private void notifyHasFiles() {
        boolean has = !mEntries.isEmpty();
        if (mLastHasFiles != null && mLastHasFiles == has) {
            return;
        }
        mLastHasFiles = has;
        if (mOnHasFilesChanged != null) {
            mOnHasFilesChanged.onHasFilesChanged(has);
        }
    }

    private List<DTO> filterAndSort(List<DTO> all) {
        List<DTO> res = new ArrayList<>(all.size());
        for (DTO d : all) {
            if (d != null && (mFilter == null || accepts(mFilter, d))) {
                res.add(d);
            }
        }
        Collections.sort(res, comparator(mSorting));
        return res;
    }

    /**
     * Folders are always accepted; a file without mime type (e.g. of a plain file system) is
     * judged by the mime type its name suggests.
     */
    static boolean accepts(DTMimeType.MimeType.Filter filter, DTO dto) {
        if (dto.get(DTEntryType.class, DTEntryType.EntryType.Regular) == DTEntryType.EntryType.Directory) {
            return true;
        }
        if (dto.has(DTMimeType.class)) {
            return filter.accepts(dto);
        }
        return filter.accepts(guessMimeType(dto.get(DTDisplayName.class, "")));
    }

    /**
     * @return the mime type a file name suggests by its extension
     */
    static DTMimeType.MimeType guessMimeType(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
        switch (ext) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
            case "heic":
            case "heif":
                return DTMimeType.MimeType.Image;
            case "mp4":
            case "m4v":
            case "3gp":
            case "mov":
            case "mkv":
            case "webm":
                return DTMimeType.MimeType.Video;
            default:
                return DTMimeType.MimeType.Other;
        }
    }

    static Comparator<DTO> comparator(FilePickerSettings.Sorting sorting) {
        Comparator<DTO> byName = (a, b) -> a.get(DTDisplayName.class, "").compareToIgnoreCase(b.get(DTDisplayName.class, ""));
        switch (sorting) {
            case NameAscending:
                return byName;
            case LastModifiedAscedning:
                return (a, b) -> {
                    int c = Long.compare(a.get(DTLastMod.class, 0L), b.get(DTLastMod.class, 0L));
                    return c != 0 ? c : byName.compare(a, b);
                };
            case LastModifiedDescending:
            default:
                return (a, b) -> {
                    int c = Long.compare(b.get(DTLastMod.class, 0L), a.get(DTLastMod.class, 0L));
                    return c != 0 ? c : byName.compare(a, b);
                };
        }
    }

    private boolean isLoadingRow(int position) {
        return !mComplete && position == mEntries.size();
    }

    @Override
    public int getCount() {
        return mEntries.size() + (mComplete ? 0 : 1);
    }

    /**
     * @return the object, or null for the loading row
     */
    @Override
    public DTO getItem(int position) {
        if (position < 0 || position >= mEntries.size()) {
            return null;
        }
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return IDataSourceViewGetter.ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        if (isLoadingRow(position)) {
            return IDataSourceViewGetter.ViewType.LoadingPage.ordinal();
        }
        DTO dto = getItem(position);
        return dto == null ? IDataSourceViewGetter.ViewType.LoadingPage.ordinal() : mViewGetter.getViewType(dto).ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DTO dto = getItem(position);
        if (dto == null) {
            return mViewGetter.getLoadingView(convertView, parent);
        }
        return mViewGetter.getView(position, dto, convertView, parent, false);
    }

    @Override
    public View getSize(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public Result<Id, DSErr> getId(int position) {
        DTO dto = getItem(position);
        if (dto == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
        }
        return dto.get(DTId.class);
    }

    /**
     * @return the position of the object with the id, or -1
     */
    public int getPosition(Id id) {
        List<DTO> entries = mEntries;
        for (int i = 0; i < entries.size(); i++) {
            Result<Id, DSErr> r = entries.get(i).get(DTId.class);
            if (r.isOk() && r.get().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void destroy() {
        mDestroyed = true;
        mPendingRefresh.clear();
        if (mLoadingView != null) {
            mLoadingView.disableLoading(mLoadingTag);
        }
        if (mIterator != null) {
            mIterator.unregisterDataSetObserver(mObserver);
            mIterator.destroy();
            mIterator = null;
        }
    }
}
