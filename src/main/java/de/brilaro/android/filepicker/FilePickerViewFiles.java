/*
 * Shows the entries of one directory of a data source in a scrollable widget chosen by the
 * view-type settings, and moves between directories. The constructor builds one of three widgets
 * and wires its click handler. load, doClick, goUp and the error fallbacks all end in
 * setDataSourceAdapter, which swaps in a new DTOAdapter and selection state handler. On a
 * successful refresh it restores the saved scroll position and pushes the location onto a stack of
 * last working locations. A shared sequence counter drops stale directory lookups, and each
 * adapter set notifies the id and location-name listeners.
 */
package de.brilaro.android.filepicker;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ExperienceVert;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListHorz;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.ImplDataSourceViewGetter;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import std.Destroyable;
import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.annotations.InMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;

/***
 Used for presenting files in the relating grid view etc.
 */
class FilePickerViewFiles implements ImplFilePickerBasic.IFilePickerView {

    /**
     * Random per-instance suffix for the keys passed to the loading view, so each method's key
     * ("load(LS) ", "goUp() ", "doClick(...) ") is distinct from other instances' keys.
     */
    private final                      String            LV_SET_ADAPTER                       =
            "SET_DTO_ADAPTER_" + UUID.randomUUID().toString();
    /**
     * Incremented by both setDataSourceAdapter overloads. The asynchronous lookup in the String
     * overload captures the value and drops its result if it changed meanwhile. Example: a lookup
     * captures 5, then a directory click increments it to 6; when the lookup returns, 5 != 6, so
     * it does nothing.
     */
    private final        AtomicInteger     mSequenceNumberSetDataSourceAdapter  = new AtomicInteger(0);
    private final        IFileSelection    mSelection;
    private final        ViewFilePickerLoading
                                           mLoadingView;
    /**
     * Created once in the constructor for the configured view type and never reassigned. Its
     * adapter is null before the first load and after onViewRemove.
     */
    private              MVW_BasicScrollList<DTOAdapter>
                                           mFPView;
    /**
     * Selection state handler bound to the current adapter. It is removed and destroyed whenever a
     * new adapter is installed, so only one is registered on the modview.
     */
    private              MCSHFileSelection mMCSHFileSelection;
    /**
     * Directory of the last adapter request. When the same directory is asked for again, reload is
     * not set and a DTOAdapter is present, setDataSourceAdapter skips rebuilding.
     */
    private              Id                mLastDirectoryId;
    private final        Executor          mScopedMain;
    private final        Executor          mScopedLimited;
    /**
     * Picker-wide filter combined with the source's own filter in redefineFilter. It only affects
     * adapters created after it is set.
     */
    private              DTMimeType.MimeType.Filter
                                           mMimeTypeFilter                      = null;
    /**
     * Locations whose adapter refresh did not fail, pushed on every such refresh (revisits push
     * again). goToLastWorkingId pops them to fall back after errors.
     */
    private              Stack<LastWorkingLocation>
                                           mLastWorkingIds                      = new Stack<>();
    /**
     * Maps a directory id to the id of its first visible item. It is written before an adapter is
     * replaced or removed and read after the next refresh of that directory.
     */
    private              HashMap<Id, Id>   mViewLocationStore                   = new HashMap<>();
    private              FilePickerSettings.ViewTypeFiles
                                           mViewType;

    private final ServicePermissions<?> mServicePermissions;
    private final ContextProvider       mContextProvider;

    /**
     * True for ExperienceVert and ScrollListHorz. Together with a source that has a metadata API,
     * it turns on prepared views and turns off quad thumbnails.
     */
    private boolean                      mNonQuadSizeSupported         = false;
    private IDataSourceViewGetter        mViewGetter;
    /**
     * Cached readable path of the source root, stripped from location names. It is reset to null
     * when an adapter is set while none is present. An empty string marks that the source returned
     * no path.
     */
    private String                       mMostReadablePathOfRootDirectory;
    /**
     * Decides what clicks and long presses on files do; with NONE, file clicks go only to
     * mOnClickListener.
     */
    private IFilePicker.SelectionStartMode
                                         mSelectionStartMode           = IFilePicker.SelectionStartMode.NONE;
    private IFilePicker.OnChangeIdListener
                                         mOnChangeIdListener;
    private IFilePicker.OnChangeLocNameListener
                                         mOnChangeLocNameListener;
    private ImplFilePickerBasic.IFilePickerView.OnGoUpListener
                                         mOnGoUpListener;
    private IFilePicker.OnHasFilesChangedListener
                                         mOnHasFilesChangedListener;
    /**
     * Set to null when the user confirms an error dialog with the positive button, which stops
     * further error dialogs until clearErrorQueue creates a new queue.
     */
    private JoinedErrorQueue             mErrorQueue;
    private IFilePicker.OnClickListener  mOnClickListener;
    /**
     * When set, goUp treats this directory like the source root, and getLocation reports the
     * location as having a custom root.
     */
    private Id                           mCustomRootId;
    /**
     * Controls whether the source's display name is put in front of the readable path in location
     * names.
     */
    private boolean                      mUsePrefixLocName             = true;

    /**
     * Builds the widget for the given view type and wires clicks. Throws IllegalStateException for
     * a type that none of the cases handles.
     */
    FilePickerViewFiles(ContextProvider ctx,
                        FilePickerSettings.ViewTypeFiles viewType,
                        Executor scopedMain,
                        Executor scopedLimited,
                        ViewFilePickerLoading loading,
                        IFileSelection selection,
                        ServicePermissions<?> permissions) {
        mErrorQueue = new JoinedErrorQueue();
        mContextProvider = ctx;
        mScopedMain = scopedMain;
        mScopedLimited = scopedLimited;
        mLoadingView = loading;
        mSelection = selection;
        mServicePermissions = permissions;
        mViewType = viewType;
        final Context context = mContextProvider.getContext();

        // One view getter is shared by every adapter created later, so the listeners and view
        // creator registered below apply to all directories shown.
        mViewGetter = new ImplDataSourceViewGetter(context, SM.getDSP());
        switch (mViewType.getType()) {
            case GridVertFixedSize: {
                // The cast relies on getType() matching the settings subclass; a mismatch throws
                // ClassCastException here.
                FilePickerSettings.VTF_GridVertFixedSize actualType = (FilePickerSettings.VTF_GridVertFixedSize) mViewType;
                final MVW_GridVertFixedSize mvw = new MVW_GridVertFixedSize(context);
                // An aspect ratio of 1f gives square cells of the desired width.
                mvw.setDesiredColumnWidthAndAspectRatio(actualType.mDesiredSize, 1f);
                mvw.setPaddingBetweenChildreen(UIProperties.dipToPix(1f));
                mvw.setBackgroundColor(context.getResources().getColor(R.color
                                                                               .filepicker_background_color));
                // Keeps up to 100 child views for reuse while scrolling.
                mvw.getModview().setNumberOfViewsToKeepInRecycler(100);
                mvw.setGravity(Gravity.FILL_HORIZONTAL);
                mFPView = mvw;
                if (actualType.mSourceViewGetterListener != null) {
                    mViewGetter.registerListener(actualType.mSourceViewGetterListener);
                }
            }
            break;
            case ExperienceVert: {
                FilePickerSettings.VTF_ExperienceVert actualType = (FilePickerSettings.VTF_ExperienceVert) mViewType;
                MVW_ExperienceVert vert = new MVW_ExperienceVert(context);
                vert.setPaddingBetweenChildreen(UIProperties.dipToPix(2f));
                vert.setBackgroundColor(context.getResources().getColor(R.color
                                                                                .filepicker_background_color));
                vert.getModview().setNumberOfViewsToKeepInRecycler(100);
                mFPView = vert;
                mViewGetter.setPaddingTop(0);
                // Lets non-square views be prepared when the source offers a metadata API (see
                // setDataSourceAdapter).
                mNonQuadSizeSupported = true;

                if (actualType.getOnViewCreatedListener() != null) {
                    mViewGetter.registerListener(actualType.getOnViewCreatedListener());
                }
                // Images whose loading failed use fit-inside scaling and all others use
                // fit-outside, both for new and for reused image views. The other callbacks do
                // nothing.
                mViewGetter.registerListener(new IDataSourceViewGetter
                                                     .OnViewCreatedListener<View, View, View, ViewImage2, View>() {
                    @Override
                    public void onReusingViewImage(ViewImage2 view, int line, Optional<DTO> data,
                                                   boolean hasError) {
                        if (hasError) {
                            view.setScaleTypeFitInside();
                        } else {
                            view.setScaleTypeFitOutside();
                        }
                    }

                    @Override
                    public void onCreatedViewImage(ViewImage2 view, int colIndex, Optional<DTO>
                            data, boolean hasError) {
                        if (hasError) {
                            view.setScaleTypeFitInside();
                        } else {
                            view.setScaleTypeFitOutside();
                        }

                    }

                    @Override
                    public void onCreatedViewRegular(View view, int line, DTO data, boolean
                            hasError) {

                    }

                    @Override
                    public void onCreatedViewLoadingPage(View view, boolean hasError) {

                    }

                    @Override
                    public void onCreatedViewVideo(View view, int line, DTO data, boolean hasError) {

                    }

                    @Override
                    public void onCreatedViewDirectory(View view, int line, DTO data,
                                                       boolean hasError) {

                    }
                });

                // A custom view creator from the settings replaces the getter's default creator.
                if (actualType.getViewCreator() != null) {
                    mViewGetter.setViewCreator(actualType.getViewCreator());
                }
            }
            break;
            case ScrollListHorz: {
                MVW_ScrollListHorz mvw = new MVW_ScrollListHorz(context);
                mvw.setPaddingBetweenChildreen(UIProperties.dipToPix(1f));
                mvw.setBackgroundColor(context.getResources().getColor(R.color
                                                                               .filepicker_background_color));
                mvw.setPaddingLayout(UIProperties.dipToPix(1f), 0, UIProperties.dipToPix(1f), 0);
                mvw.getModview().setNumberOfViewsToKeepInRecycler(100);
                mvw.setGravity(Gravity.FILL);
                mFPView = mvw;
                mViewGetter.setPaddingTop(0);
                FilePickerSettings.VTF_ScrollListHorz actualType = (FilePickerSettings
                        .VTF_ScrollListHorz) mViewType;
                if (actualType.mSourceViewGetterListener != null) {
                    mViewGetter.registerListener(actualType.mSourceViewGetterListener);
                }
                // Marks this horizontal list as able to show non-square views, like
                // ExperienceVert.
                mNonQuadSizeSupported = true;
            }
            break;

            default:
                throw new IllegalStateException("unknown state: " + mViewType.getType());

        }

        /*
         * use built in click handler
         */
        mFPView.setChildrenClickable(true);
        // Maps the clicked position to its DTO and the adapter's source. Any throwable from the
        // lookup or from doClick is shown in an error dialog instead of leaving the handler.
        mFPView.getClickedHandler().registerListner((child, position) -> {
            try {
                final DTOAdapter dtoAdapter = mFPView.getAdapter();
                final DTO data = dtoAdapter.getItem(position);
                doClick(dtoAdapter.getSourceOfParentId(), data, child);
            } catch (Throwable t) {
                Dlg.fixShowError(context, t, Optional.some(new DefaultSourceNameProvider()));
            }
        });

    }

    @Override
    public void setDoubleClickListener(final IFilePicker.OnDoubleClickListener l) {
        // Clearing first keeps at most the one listener given here. A null listener also switches
        // double-clicking off for the children.
        mFPView.getDoubleClickedHandler().clearListener();
        if (l == null) {
            mFPView.setChildrenDoubleClickable(false);
            return;
        }

        // The item is looked up from the adapter current at click time, not at registration time.
        mFPView.getDoubleClickedHandler().registerListner((view, position) -> {
            DTOAdapter adapter = mFPView.getAdapter();
            l.onDoubleClick(adapter.getSourceOfParentId(), adapter.getItem(position), view);
        });
    }

    @Override
    public void setLongPressListener(final IFilePicker.OnLongPressListener l) {
        // Same as for double clicks: the old listener is dropped and null switches long pressing
        // off.
        mFPView.getLongPressedHandler().clearListener();
        if (l == null) {
            mFPView.setChildrenLongPressable(false);
            return;
        }
        initLongPressedListener(l);
    }

    /**
     * l may be null when called from setSelectionStartMode. Then NONE and SINGLE_CLICK only toggle
     * scrolling, while LONG_PRESS can still start a selection.
     */
    private void initLongPressedListener(@Nullable final IFilePicker.OnLongPressListener l) {
        mFPView.getLongPressedHandler().registerListner(new MCSHLongPressed
                                                                .MCSHLongPressedAndRelasedListener() {
            @Override
            public void onLongPressRelease(View v, int line) {
                // Scrolling is turned off in onLongPressed and back on here, so it stays off only
                // between the press and its release.
                mFPView.setScrollingEnabled(true);
                switch (mSelectionStartMode) {
                    case NONE:
                    case SINGLE_CLICK:
                        if (l != null) {
                            DTOAdapter adapter = mFPView.getAdapter();
                            l.onUpAfterLongPress(adapter.getSourceOfParentId(), adapter
                                    .getItem(line), v);
                        }
                        break;
                }
            }

            @Override
            public void onLongPressed(View v, int line) {
                mFPView.setScrollingEnabled(false);
                switch (mSelectionStartMode) {
                    case NONE:
                    case SINGLE_CLICK:
                        if (l != null) {
                            DTOAdapter adapter = mFPView.getAdapter();
                            l.onHasLongPressed(adapter.getSourceOfParentId(), adapter.getItem
                                    (line), v);
                        }
                        break;
                    // In LONG_PRESS mode a long press selects an item only while the selection is
                    // empty. Once something is selected, plain clicks toggle items in doClick, and
                    // further long presses do nothing.
                    case LONG_PRESS:
                        if (mSelection.isEmpty()) {
                            DTOAdapter adapter = mFPView.getAdapter();
                            DTO item = adapter.getItem(line);
                            doSelect(item.get(DTId.class).get());
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void setFilterMimeType(DTMimeType.MimeType.Filter filterMimeType) {
        // Stored only; it reaches the view getter and selection through updateFilter on the next
        // adapter creation.
        mMimeTypeFilter = filterMimeType;
    }

    /***
     Get the MVW_BasicScrollList instance of this Basic FilePicker.
     DO NOT USE THIS FOR A LONG TIME. This would disturb clean Views impl and functionality
     coding. This could/would used for interacting with other Views like ScrollViews for implementing
     Drag'n'Drop features.

     @return MVW_BasicScrollList<DTOAdapter> instance
     */
    @Override
    public MVW_BasicScrollList getScrollListForDnD() {
        return mFPView;
    }

    @Override
    public Optional<IFilePicker.LocationSettings> getLocation() {

        // Child view ids are used as adapter positions, here and in saveViewLocation, to find the
        // first shown item's DTO.
        final View first = mFPView.getModview().getFirstChild();
        DTOAdapter adapter = mFPView.getAdapter();
        // Requires a current adapter. The first visible file is null when no child exists, and the
        // last argument is true only when a custom root id is set. The result is always present.
        IFilePicker.LocationSettings loc = new IFilePicker.LocationSettings(adapter
                                                                                    .getSourceOfParentId().getId(),
                                                                            adapter.getParentId(),
                                                                            (first == null ? null :
                                                                                    adapter
                                                                                            .getItem(
                                                                                                    first.getId())
                                                                                            .get(
                                                                                                    DTId.class
                                                                                            ).get()),
                                                                            mCustomRootId != null
        );

        return Optional.some(loc);
    }

    @Override
    public Task<View> load(final IFilePicker.LocationSettings location) {
        // The indicator for this key is switched off and re-armed with a timeout, then switched
        // off again when loading finishes either way.
        final String loadKey = "load(LS) " + LV_SET_ADAPTER;
        mLoadingView.disableLoading(loadKey);
        mLoadingView.enabledLoadingTimeout(loadKey, true, false);
        final Task.SettableTask<View> viewTask = Task.SettableTask.create();
        final Task<None> task =
                setDataSourceAdapter(location.getSourceId(), location.getDirectory());
        // Runs on the main thread after the adapter is set. On success it scrolls to the stored
        // first visible file, if any, and completes with the widget's view; on failure it logs and
        // passes the error on.
        task.whenDone(Exec.inMain(), result -> {
            mLoadingView.disableLoading(loadKey);
            if (result.isOk()) {
                if (location.getFirstVisibleFile().isPresent()) {
                    scrollToId(location.getFirstVisibleFile().get());
                }
                viewTask.set(Result.ok(getView()));
            } else {
                result.logErr();
                viewTask.set(Result.err(result.getErr()));
            }
            return Result.none();
        });
        return viewTask;
    }

    @Override
    public void setContentPadding(int left, int top, int right, int bottom) {
        mFPView.setPaddingLayout(left, top, right, bottom);
    }

    @Override
    public void addBitmapInfoProvider(List<IBitmapInfoProvider> addedSourceSettingsForThumbnails) {
        ((ImplDataSourceViewGetter) mViewGetter).addCustomInfoProvider
                (addedSourceSettingsForThumbnails);
    }

    @Override
    public void onViewRemove() {
        // The scroll position is saved before the adapter is detached, so reopening this directory
        // restores it. The adapter is destroyed through main.run.
        if (mFPView.getAdapter() != null) {
            final DTOAdapter adapter = mFPView.getAdapter();
            saveViewLocation();
            main.run(() -> adapter.destroy());
            mFPView.setAdapter(null);
        }
        // Detaches the selection handler from the modview; the next adapter set creates a new one.
        mFPView.getModview().removeChildrenStateHandler(mMCSHFileSelection);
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
    public void setOnGoUpListener(ImplFilePickerBasic.IFilePickerView.OnGoUpListener l) {
        mOnGoUpListener = l;
    }

    @Override
    public void setOnHasFilesChangedListener(IFilePicker.OnHasFilesChangedListener l) {
        mOnHasFilesChangedListener = l;
    }

    @Override
    public void setSelectionStartMode(IFilePicker.SelectionStartMode mode) {
        // LONG_PRESS also registers a long-press listener without a callback, so a long press can
        // start a selection even when no long-press listener was set.
        mSelectionStartMode = mode;
        if (mode == IFilePicker.SelectionStartMode.LONG_PRESS) {
            initLongPressedListener(null);
        }
    }

    @Override
    public void setOnClickListener(final IFilePicker.OnClickListener l) {
        mOnClickListener = l;
    }

    @Override
    public void destroy() {
        // Only the adapter is destroyed, through main.run; the widget itself stays and just stops
        // acting as a scroll container.
        if (mFPView.getAdapter() != null && mFPView.getAdapter() instanceof Destroyable) {
            final DTOAdapter adapter = mFPView.getAdapter();
            main.run(() -> adapter.destroy());
        }
        if (mFPView instanceof View) {
            ((View) mFPView).setScrollContainer(false);
        }
    }

    @Override
    public View getView() {
        return mFPView.getThis();
    }

    @Override
    public void notifyDataSetInvalidated() {
        // Both notify methods require an adapter to be set.
        mFPView.getAdapter().notifyDataSetInvalidated();
    }

    @Override
    public void notifyDataSetChanged() {
        mFPView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Chains three stages. Stage one, on the scoped main executor, passes on the current directory
     * unless it is the source root or the custom root; otherwise it asks the go-up listener to
     * leave and fails with Ignored. Stage two loads that directory's DTO on the limited executor.
     * Stage three shows its parent. Example: showing B inside A, stage one yields B's id, stage
     * two fetches B and stage three sets the adapter to A.
     */
    @Override
    public Task<None> goUp() {
        final String loadKey = "goUp() " + LV_SET_ADAPTER;
        mLoadingView.disableLoading(loadKey);
        mLoadingView.enabledLoadingTimeout(loadKey, true, false);
        final Task<None> goUpTask = Task.create(mScopedMain, () -> {
            DTOAdapter adapter = mFPView.getAdapter();
            Id lastDir = adapter.getParentId();
            if ((!lastDir.equals(
                    adapter.getSourceOfParentId().getRootDirectory()))
                    && (mCustomRootId == null || !lastDir.equals(mCustomRootId))) {
                return Result.ok(lastDir);
            }
            setRootAdapter();
            return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored));
        }).<DTO>whenDone(mScopedLimited, result -> {
            if (result.hasErr()) {
                return Result.<DTO, Err<?>>err(result.getErr());
            }
            return SM.getDTO(result.get());
        }).whenDone(mScopedMain, (result) -> {
            mLoadingView.disableLoading(loadKey);
            final DTOAdapter adapter = mFPView.getAdapter();
            // The adapter is re-read here because it may have been removed while the DTO was
            // loading.
            if (adapter != null && result.isOk()) {
                Result<Id, DSErr> lastDirId = result.get().get(DTParentId.class);
                setDataSourceAdapter(adapter.getSourceOfParentId(), lastDirId.get());
            } else if (result.hasErr()) {
                Err err;
                // Errors from earlier stages can arrive wrapped, so the cause, when present,
                // decides the error type.
                if (result.getErr().getCauseErr().isPresent()) {
                    err = result.getErr().getCauseErr().get();
                } else {
                    err = result.getErr();
                }
                // Ignored comes from reaching the root in stage one, and Interrupted from
                // cancellation; neither leads to a fallback.
                if (err.getType() == AsyncErr.AsyncErrType.Ignored ||
                        err.getType() == AsyncErr.AsyncErrType.Interrupted) {
                    return Result.none();
                }
                if (result.getErr().getCauseErr().isPresent() &&
                        result.getErr().getCauseErr().get().getType() == FPError.FPErrType.CannotGoUp) {
                    return Result.none();
                }
                // Any other failure re-opens the most recent working location.
                goToLastWorkingId();
            }
            return Result.none();
        }).logErr();
        return goUpTask;
    }

    @Override
    public Optional<Id> getCurrentLocation() {
        // Empty when no adapter is set, for example after onViewRemove.
        if (mFPView.getAdapter() != null) {
            DTOAdapter adapter = mFPView.getAdapter();
            return Optional.some(adapter.getParentId());
        }
        return Optional.none();
    }

    /**
     * Resolves the source and, for a directory other than the root, first checks that its data
     * source exists and fetches the entry asynchronously. If the id names a file, its parent
     * directory is opened instead. A null sourceId throws NullPointerException, and an unknown
     * source or data source yields an already failed task.
     */
    private Task<None> setDataSourceAdapter(final String sourceId, Optional<Id> directoryId) {

        final Task.SettableTask<None> adapterTask = Task.SettableTask.create();
        if (sourceId == null) {
            throw new NullPointerException("sourceId can't be null");
        }
        final Optional<ISourceManager.ISource> source = SourceManager.get().getSourceBySourceId
                (sourceId);
        if (!source.isPresent()) {
            Log.e(this.getClass(), "In source manager, can't find source: " + sourceId);
            return Task.create(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed,
                                                       "In source manager, can't find source: " +
                                                               sourceId)));
        }
        if (directoryId.isPresent()
                && !directoryId.get().equals(source.get().getRootDirectory())) {
            if (!SourceManager.getDSP().getDataSource(directoryId.get().getDataSourceId()).isPresent()) {
                Log.e(this.getClass(), "In data source pool, can't find datasource: " +
                        directoryId.get().getDataSourceId());
                return Task.create(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed,
                                                           "In data source pool, can't find datasource: " +
                                                                   directoryId.get()
                                                                           .getDataSourceId())));
            }
            // Captured before the asynchronous fetch so a newer adapter request can invalidate
            // this one.
            int seqNo = mSequenceNumberSetDataSourceAdapter.incrementAndGet();
            Task.create(mScopedLimited, () -> SM.getDTO(directoryId.get())).whenDone
                    (mScopedMain, result -> {
                if (seqNo != mSequenceNumberSetDataSourceAdapter.get()) {
                    return Result.none();
                }
                if (result.hasErr()) {
                    result.logErr();
                    adapterTask.set(Result.err(result.getErr()));
                    return Result.none();
                }
                Id id = directoryId.get();
                // Opening a file id shows the directory that contains it, using the entry's parent
                // id.
                if (result.get().get(DTEntryType.class).get() != DTEntryType.EntryType.Directory) {
                    Result<Id, DSErr> parentId = result.get().get(DTParentId.class);
                    if (parentId.hasErr()) {
                        parentId.logErr();
                        adapterTask.set(Result.err(parentId.getErr()));
                        return Result.none();
                    }
                    id = parentId.get();
                }
                // The outer task completes only when the inner adapter set finishes, forwarding
                // its error if any.
                setDataSourceAdapter(source.get(), id).whenDone(Exec.inMain(),
                                                                result1 -> {
                    if (result1.hasErr()) {
                        adapterTask.set(Result.err(result1.getErr()));
                    } else {
                        adapterTask.set(Result.none());
                    }
                    return Result.none();
                });
                return Result.none();
            });
            return adapterTask;
        } else {
            // With no directory, or with the root id, the root is shown directly; this runs on the
            // calling thread and the overload below asserts that it is the main thread.
            return setDataSourceAdapter(source.get(), source.get().getRootDirectory());
        }
    }

    /**
     * Must run on the main thread. It rebuilds the adapter only when the view type requests a
     * reload, no DTOAdapter is set, or the directory differs from the last one; otherwise the task
     * completes at once. Change listeners are notified in every case.
     */
    @InMain
    private Task<None> setDataSourceAdapter(final ISourceManager.ISource source, Id directoryId) {
        final Task.SettableTask<None> adapterTask = Task.SettableTask.create();
        Exec.assertMainThread();
        // Invalidates any pending lookup from the String overload, even when no rebuild follows.
        mSequenceNumberSetDataSourceAdapter.incrementAndGet();

        if (mViewType.getReloadAdapter() || !(mFPView.getAdapter() instanceof DTOAdapter)
                || (mLastDirectoryId == null || !mLastDirectoryId.equals(directoryId))) {

            mLastDirectoryId = directoryId;
            if (mFPView.getAdapter() != null) {
                // Saves the outgoing directory's scroll position. With no adapter, the cached root
                // path is cleared so dispatchOnChangeId recomputes it for this source.
                saveViewLocation();
            } else {
                mMostReadablePathOfRootDirectory = null;
            }
            // Last-modified descending is the default unless the view type carries its own
            // sorting.
            FilePickerSettings.Sorting sort = FilePickerSettings.Sorting.LastModifiedDescending;
            if ( mViewType instanceof FilePickerSettings.VTF_Scroll) {
                sort = ((FilePickerSettings.VTF_Scroll)mViewType).mSorting;
            }

            //apply the user specified external filter (if any)

            DTOAdapter adapter = new DTOAdapter(mContextProvider, source, mViewGetter,
                                                directoryId,
                                                mLoadingView,
                                                (failedAdapter, errorReason) -> {
                                                    // Failures caused by an interrupt return to the last
                                                    // working location without showing a dialog.
                                                    if (Interrupt.traceContainsInterrupt(errorReason
                                                                                                 .asException())) {
                                                        main.run(() -> goToLastWorkingId());
                                                        return;
                                                    }

                                                    // Dispatches on the error trace.
                                                    // AuthenticationDenied, AccountExpired and Throttle
                                                    // ask the go-up listener to leave; ResourceNotFound
                                                    // returns to the last working location.
                                                    // PermissionDenied, ServiceUnavailable and unmatched
                                                    // errors queue an error dialog.
                                                    Lang.matchTrace(errorReason,
                                                                    Lang.unmatched(e -> {
                                                                        postUnknownError(source,
                                                                                         failedAdapter,
                                                                                         errorReason);
                                                                        return Result.none();
                                                                    }),
                                                                    Lang.is(DSErr.class,
                                                                       DSErr.DSErrType.AuthenticationDenied,
                                                                       e -> {
                                                                           main.run(() ->
                                                                                            setRootAdapter());
                                                                           return Result.none();
                                                                       }),
                                                                    Lang.is(DSErr.class,
                                                                       DSErr.DSErrType.PermissionDenied,
                                                                       e -> {
                                                                           postUnknownError(source,
                                                                                            failedAdapter,
                                                                                            errorReason);
                                                                           return Result.none();
                                                                       }),
                                                                    Lang.is(DSErr.class,
                                                                       DSErr.DSErrType.AccountExpired,
                                                                       e -> {
                                                                           main.run(() ->
                                                                                            setRootAdapter());
                                                                           return Result.none();
                                                                       }),
                                                                    Lang.is(DSErr.
                                                                                       class, DSErr
                                                                               .DSErrType
                                                                               .ResourceNotFound, e
                                                               -> {
                                                        main.run(() -> goToLastWorkingId());
                                                        return Result.none();
                                                    }),

                                                                    Lang.is(DSErr.DSDownErr.
                                                                                              class, DSErr
                                                                               .DSDownErrType
                                                                               .Throttle, e -> {
                                                        main.run(() -> setRootAdapter());
                                                        return Result.none();
                                                    }),

                                                                    Lang.is(DSErr.class,
                                                                       DSErr.DSErrType
                                                                               .ServiceUnavailable,
                                                                       e -> {
                                                                           postUnknownError(source,
                                                                                            failedAdapter,
                                                                                            errorReason);
                                                                           return Result.none();

                                                                       })
                                                    );
                                                }, updateFilter(source.getFilterMimeType().asNullable()), sort);
            // The adapter is told it needs the read-external-storage feature from the given
            // permission service.
            adapter.requireFeatures(mServicePermissions, ServicePermissions.Feature
                    .ReadExternalStorage);

            // Prepared views replace quad thumbnails only for non-square view types on sources
            // with a metadata API; otherwise quads stay enabled.
            boolean prepareViews = mNonQuadSizeSupported && source.hasMetaDataAPI();
            adapter.setPrepareViewsEnabled(prepareViews);
            ((ImplDataSourceViewGetter) mViewGetter).setUseQuadsEnabled(!prepareViews);
            // The has-files signal may come from another thread, so delivery is posted to the UI
            // thread when needed. The listener is read at delivery time, so it can be changed
            // later.
            adapter.setOnHasFilesChangedListener((hasFiles) -> {
                UIProperties.postIfNeeded(() -> {
                    if (mOnHasFilesChangedListener != null) {
                        mOnHasFilesChangedListener.onHasFilesChanged(hasFiles);
                    }
                });
            });
            // replace the selection state handler with one for the new adapter before refreshing
            if (mMCSHFileSelection != null) {
                mFPView.getModview().removeChildrenStateHandler(mMCSHFileSelection);
                mMCSHFileSelection.destroy();
                mMCSHFileSelection = null;
            }
            // The new handler is bound to the new adapter before that adapter is installed and
            // refreshed.
            mMCSHFileSelection = new MCSHFileSelection(mFPView.getModview(), adapter, mSelection);
            mFPView.getModview().addChildrenStateHandler(mMCSHFileSelection);
            // The previous adapter is destroyed through main.run after the new one is built and
            // before it is installed.
            if (mFPView.getAdapter() != null) {
                final DTOAdapter viewAdapter = mFPView.getAdapter();
                main.run(() -> viewAdapter.destroy());
            }

            mFPView.setAdapter(adapter);

            // Only scroll view types whose start mode is End begin at the end of the list.
            if ((mViewType instanceof FilePickerSettings.VTF_Scroll) && (((FilePickerSettings.VTF_Scroll)mViewType).mScrollStartMode == FilePickerSettings.VTF_Scroll.ScrollStartMode.End)) {
                mFPView.scrollToEndNextOnLayout();
            }

            // Any state other than Failed counts as success: the saved scroll position is restored
            // and the location pushed as working. Failed completes the task with an AsyncErr.
            adapter.refresh(state -> {
                if (state != IAsyncDTOIterator.DataSetChangedSignal.Failed) {
                    loadViewLocation();
                    mLastWorkingIds.push(new LastWorkingLocation(source, directoryId));
                    adapterTask.set(Result.none());
                } else {
                    adapterTask.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed)));
                }
            });

        } else {
            adapterTask.set(Result.none());
        }
        // Runs even when the adapter was kept, so listeners learn the id on every request.
        dispatchOnChangeId(source, directoryId);
        return adapterTask;
    }

    /**
     * Combines the picker-wide filter with the source's filter. Example: both null gives null,
     * only one set gives that one, and both set gives mMimeTypeFilter.and(source filter).
     */
    private DTMimeType.MimeType.Filter redefineFilter(DTMimeType.MimeType.Filter filterMimeType) {
        DTMimeType.MimeType.Filter extFilter = filterMimeType;
        if (mMimeTypeFilter == null) {
            if (extFilter == null) {
                return null;
            }
            return extFilter;
        }

        if (extFilter == null) {
            return mMimeTypeFilter;
        }

        return mMimeTypeFilter.and(extFilter);
    }

    /**
     * The combined filter also goes to the view getter for directory views and to the selection,
     * so both use the same filter as the adapter.
     */
    private DTMimeType.MimeType.Filter updateFilter(DTMimeType.MimeType.Filter filterMimeType) {
        DTMimeType.MimeType.Filter filter = redefineFilter(filterMimeType);

        // Set filter in view getter
        mViewGetter.setViewDirectoryMimeTypeFilter(filter);
        // Set filter in the selection
        mSelection.setFilterMimeType(filter);

        return filter;
    }

    /**
     * Pops the most recently pushed location and re-opens it. Since each successful refresh
     * pushes, this may be the current directory, and re-opening it skips the rebuild unless reload
     * is set. With an empty stack, control goes to the go-up listener.
     */
    private void goToLastWorkingId() {
        if (mLastWorkingIds.empty()) {
            setRootAdapter();
        } else {
            LastWorkingLocation lastLoc = mLastWorkingIds.pop();
            setDataSourceAdapter(lastLoc.source, lastLoc.id);
        }
    }

    /**
     * Only notifies the go-up listener; no adapter is set here.
     */
    private void setRootAdapter() {
        if (mOnGoUpListener != null) {
            mOnGoUpListener.onGoUp();
        }
    }

    /**
     * Scrolls to the item saved for the current directory, if any; nothing happens for a directory
     * never left before.
     */
    private void loadViewLocation() {
        final Id currentDirectoryId = mFPView.getAdapter().getParentId();
        Id storedLastVisible = mViewLocationStore.get(currentDirectoryId);
        if (storedLastVisible == null) {
            return;
        }
        scrollToId(storedLastVisible);

    }

    /**
     * Linear search over all adapter items, skipping null entries. If no item has the id, the list
     * does not move.
     */
    private void scrollToId(final Id id) {
        final DTOAdapter adapter = mFPView.getAdapter();
        final int count = adapter.getCount();
        Integer scrollPos = null;
        for (int i = 0; i < count; i++) {
            DTO itemLast = adapter.getItem(i);
            if (itemLast != null) {
                if (itemLast.get(DTId.class).get().equals(id)) {
                    scrollPos = i;
                    break;
                }
            }
        }

        if (scrollPos != null) {
            mFPView.forceScrollToItemByPosition(scrollPos);
        }
    }

    /**
     * Stores the first visible item's id under the current directory. The child's view id serves
     * as its adapter position, and nothing is stored when no child is visible.
     */
    private void saveViewLocation() {
        Optional<View> firstVisibleChild = mFPView.getModview().getFirstVisibleChild();
        if (!firstVisibleChild.isPresent()) {
            return;
        }
        final DTOAdapter adapter = mFPView.getAdapter();
        DTO itemLast = adapter.getItem(firstVisibleChild.get().getId());
        mViewLocationStore.put(adapter.getParentId(), itemLast.get(DTId.class).get());
    }

    private void postError(final ISourceManager.ISource source, final DTOAdapter adapter, final
    Err<?> errorReason) {
        // With no queue, errors are dropped silently after the user confirmed an earlier dialog.
        if (mErrorQueue == null) {
            return;
        }
        // The dialog message is built from a fixed text and the source's display name. Retry calls
        // doRetry, which reaches the callback below with isRetry true; cancelling returns to the
        // last working location.
        mErrorQueue.enqueue(errorReason.
                                            asException(),
                            () -> main.run(() -> Dlg.fixShowError(mContextProvider.getContext(),
                                                                  "Unbekannter Fehler mit folgender Quelle: " +
                                                                  mContextProvider.getContext().getText(source.getResIdName()),
                                                                  errorReason, () -> {
                                        mErrorQueue.doRetry();
                                    }, (cancelled) -> {
                                        goToLastWorkingId();
                                    }, Optional.some(new
                                                                                                 DefaultSourceNameProvider())).setOnDismissListener((dialog,
                                                                                                                                                     isPositiveButton) -> {
                            // A positive dismissal turns off further error dialogs and returns to
                            // the last working location.
                            if (isPositiveButton) {
                                mErrorQueue = null;
                                goToLastWorkingId();
                            }
                        })
            ), (e, isRetry) -> {
                // On retry the failed adapter refreshes again and, whatever the result, restores
                // its saved scroll position.
                if (isRetry) {
                    adapter.refresh(state -> loadViewLocation());
                }
            }
        );
    }

    private void postUnknownError(final ISourceManager.ISource source, final DTOAdapter adapter,
                                  final Err<?> errorReason) {

        postError(source, adapter, errorReason);
    }

    /**
     * Directories are opened under a loading key. For files, NONE reports the click, SINGLE_CLICK
     * toggles selection, and LONG_PRESS reports the click while nothing is selected, otherwise
     * toggles. Example: in LONG_PRESS with one item selected, clicking another file selects it
     * too.
     */
    private void doClick(final ISourceManager.ISource source, final DTO data, final View view) {
        final String loadKey = "doClick(...) " + LV_SET_ADAPTER;
        Id id = data.get(DTId.class).get();
        if (data.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
            mLoadingView.disableLoading(loadKey);
            mLoadingView.enabledLoadingTimeout(loadKey, true, false);
            // The loading indicator for this key is switched off when the set finishes, whether or
            // not it failed.
            setDataSourceAdapter(source, id).whenDone(Exec.inMain(), (result) -> {
                mLoadingView.disableLoading(loadKey);
                return Result.none();
            });
        } else {
            switch (mSelectionStartMode) {
                case NONE:
                    if (mOnClickListener != null) {
                        mOnClickListener.onHasClickedFile(source, data, view);
                    }
                    break;
                case SINGLE_CLICK:
                    doSelect(id);
                    break;
                case LONG_PRESS:
                    if (mSelection.isEmpty()) {
                        if (mOnClickListener != null) {
                            mOnClickListener.onHasClickedFile(source, data, view);
                        }
                    } else {
                        doSelect(id);
                    }
                    break;
            }

        }
    }

    /**
     * A second click on a selected item deselects it.
     */
    private void doSelect(Id id) {

        // Toggles membership: a selected id is deselected, any other id selected.
        if (mSelection.has(id)) {
            mSelection.deselect(id);
        } else {
            mSelection.select(id);
        }
    }

    /**
     * Reports the id to its listener at once. The location name is built on the limited executor
     * and delivered on the scoped main executor. The name is the source's display name when the
     * prefix is on, then "/" and the readable path with every occurrence of the root path removed.
     * Example, prefix off: root path "/sd" and directory path "/sd/Pics" give "/Pics".
     */
    private void dispatchOnChangeId(final ISourceManager.ISource source, Id id) {
        if (mOnChangeIdListener != null) {
            mOnChangeIdListener.onHasChangedId(source, Optional.some(id));
        }
        if (mOnChangeLocNameListener != null) {
            final Task<String> createStringTask = Task.create(mScopedLimited, () -> {
                String locName = "";
                if (id != null) {
                    if (mUsePrefixLocName) {
                        Optional<ISourceManager.ISource> sourceOpt = SM.get()
                                .getSourceBySourceId(source.getId());
                        // Assumes the source manager still knows this source id; an absent value
                        // makes get() fail the task, which prints the error.
                        ISourceManager.ISource sourceFullInfo = sourceOpt.get();
                        locName = mContextProvider.getContext().getString(sourceFullInfo
                                                                                  .getResIdName());
                    }
                    // The root path is computed once and cached until an adapter set with no
                    // adapter present clears it.
                    if (mMostReadablePathOfRootDirectory == null) {
                        mMostReadablePathOfRootDirectory = SM.getMostReadablePath(source
                                                                                          .getRootDirectory());
                        if (mMostReadablePathOfRootDirectory == null) {
                            // empty string marks NULL!
                            mMostReadablePathOfRootDirectory = "";
                        }
                    }
                    String restOfName = SM.getMostReadablePath(id);
                    // With an empty cached root path nothing is removed and the full readable path
                    // is used.
                    if (restOfName != null && !mMostReadablePathOfRootDirectory.isEmpty()) {
                        restOfName = restOfName.replace(mMostReadablePathOfRootDirectory, "");
                    }
                    if (restOfName != null && !restOfName.isEmpty()) {
                        if (locName.isEmpty()) {
                            locName += restOfName;
                        } else {
                            locName += "/" + restOfName;
                        }
                    }
                }
                return Result.ok(locName);
            });
            createStringTask.whenDone(mScopedMain, tResult -> {
                if (tResult.isOk()) {
                    // The listener is checked again because it may have been cleared while the
                    // name was built.
                    if (mOnChangeLocNameListener != null) {
                        mOnChangeLocNameListener.onHasChangedLocName(Optional.some(tResult.get()));
                    }
                } else {
                    tResult.getErr().print();
                }
                return Result.none();
            });
        }
    }

    /**
     * Takes effect at the next goUp and getLocation; null returns to using only the source root as
     * the top.
     */
    @Override
    public void setCustomRootId(@Nullable Id id) {
        mCustomRootId = id;
    }

    @Override
    public void useSourcePrefixForLocName(boolean flag) {
        mUsePrefixLocName = flag;
    }

    /**
     * A new queue re-enables error dialogs after a positive dismissal cleared the old one.
     */
    @Override
    public void clearErrorQueue() {
        mErrorQueue = new JoinedErrorQueue();
    }

    /**
     * Pairs a source with a directory id for the stack of working locations; both are used to
     * re-open that directory.
     */
    private class LastWorkingLocation {

        LastWorkingLocation(ISourceManager.ISource source, Id id) {
            this.source = source;
            this.id = id;
        }

        ISourceManager.ISource source;
        Id                     id;
    }
}
