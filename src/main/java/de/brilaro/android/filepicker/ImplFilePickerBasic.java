/*
 * Hosts a file picker in a FrameLayout that stacks a loading overlay above a content frame, and
 * swaps that content between a root (sources) view and a files view, both IFilePickerView. load()
 * picks the starting view. switchToViewSources and switchToViewFiles record the target in
 * mViewNext, load it asynchronously, and on success switchView makes it active on the main thread.
 * Events from both views are fanned out to listener lists kept here. The shared FileSelection, the
 * executor scope and the thread group used for retry loops are released in destroy().
 */
package de.brilaro.android.filepicker;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.fileselection.FileSelection;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import std.Err;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Scope;
import std.concurrent.Scopes;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

class ImplFilePickerBasic implements IFilePicker {

    static class NotDeterminateProgress extends Exception {
    }

    /**
     * Contract shared by the root and files views, so the picker can drive either one the same
     * way. load yields the inflated View that switchView places into the content frame.
     */
    interface IFilePickerView {
        void onViewRemove();

        View getView();

        Task<None> goUp();

        interface OnGoUpListener {
            void onGoUp();
        }

        /**
         * The files view's go-up event is routed to switchToViewSources by initViewFiles.
         */
        void setOnGoUpListener(IFilePickerView.OnGoUpListener l);

        void setOnChangeIdListener(OnChangeIdListener onChangeIdListener);

        void setOnChangeLocNameListener(OnChangeLocNameListener onChangeLocNameListener);

        void setOnHasFilesChangedListener(OnHasFilesChangedListener onValidatedListener);

        void useSourcePrefixForLocName(boolean enable);

        Optional<Id> getCurrentLocation();

        Optional<LocationSettings> getLocation();

        void setFilterMimeType(DTMimeType.MimeType.Filter mimeType);

        void setContentPadding(int left, int top, int right, int bottom);

        void setSelectionStartMode(IFilePicker.SelectionStartMode selectionStartMode);

        MVW_BasicScrollList getScrollListForDnD();

        void setLongPressListener(OnLongPressListener longPressListener);

        void setDoubleClickListener(OnDoubleClickListener doubleClickListener);

        void addBitmapInfoProvider(List<IBitmapInfoProvider> providers);

        void notifyDataSetInvalidated();

        void notifyDataSetChanged();

        void destroy();

        void setOnClickListener(OnClickListener onClickListener);

        /**
         * Called by load when the settings ask for set-as-root, and by onOpenDirectory after a
         * successful open.
         */
        void setCustomRootId(@Nullable Id id);

        /**
         * The switch methods call this before each load.
         */
        void clearErrorQueue();

        /**
         * Loads the file picker content for the given location settings
         * @return a task whose result is the view to show
         */
        Task<View> load(LocationSettings settings);
    }

    /**
     * The random UUID makes this overlay key unique to each picker instance. The constructor
     * enables loading under this key, and load disables it once the first view has settled.
     */
    private final String LV_LOAD_FP = "LV_LOAD_FP_" + UUID.randomUUID().toString();

    private final ContextProvider mContextProvider;
    private final Scope mScope;
    private final Executor mScopedMain;
    private final Executor mScopedLimited;
    private final FrameLayout mViewContainer;
    private final IFileSelection mSelection;
    private final ISourceManager.OnErrFixedListener mOnErrFixedListenerListener;

    private final ViewFilePickerLoading mLoadingView;

    /**
     * The view currently placed in mViewContent. It stays null until the first switchView.
     */
    private IFilePickerView mViewActive;
    private IFilePickerView mViewRoot;
    /**
     * The view being loaded by a pending switch. switchView clears it on success, and getFPView
     * prefers it over mViewActive.
     */
    private IFilePickerView mViewNext;
    private IFilePickerView mViewFiles;
    private FilePickerSettings.ViewTypeFiles mViewTypeFiles;
    private String mMostReadablePathOfRootDirectory;

    /**
     * Called, when a directory was selected
     */
    private List<OnChangeIdListener> mListenerOnChangeId = new ArrayList<>();

    private List<OnChangeLocNameListener> mListenerOnChangeLocName = new ArrayList<>();

    private List<OnLongPressListener> mListenerOnLongPress = new ArrayList<>();

    private List<OnClickListener> mListenerOnClickListener = new ArrayList<>();

    private List<OnDoubleClickListener> mListenerOnDoubleClickListener = new ArrayList<>();

    private List<OnHasFilesChangedListener> mListenerOnHasFilesChangedListener = new ArrayList<>();

    /**
     * Set at the start of load. The delayed check posted by the constructor throws if this is
     * still false.
     */
    private boolean mLoaded = false;
    /**
     * Set as the last step of destroy. The constructor's delayed check and the retry loop in
     * onOpenDirectory read it to stop quietly.
     */
    private boolean mDestroyed = false;

    /**
     * Pushed into the sources view on every switchToViewSources, so a change only shows the next
     * time that view loads.
     */
    private boolean mGrayOutOfflineSources = false;

    /**
     * If the offline sources in the sources view shall be grayed out
     */
    @Override
    public void setGrayoutOfflineSources(boolean sourcesRequiringAuth) {
        mGrayOutOfflineSources = sourcesRequiringAuth;
    }

    @Override
    public boolean isGrayoutOfflineSources() {
        return mGrayOutOfflineSources;
    }

    /**
     * Both views get the mode, so it holds whichever view is shown now or later.
     */
    @Override
    public void setSelectionStartMode(IFilePicker.SelectionStartMode selectionStartMode) {
        mViewRoot.setSelectionStartMode(selectionStartMode);
        mViewFiles.setSelectionStartMode(selectionStartMode);
    }

    /**
     * Goes through getFPView, so during a switch this returns the list of the view being loaded.
     */
    @Override
    public MVW_BasicScrollList getScrollListForDnD() {
        return getFPView().getScrollListForDnD();
    }

    /**
     * onOpenDirectory forks its retry loops into this group, and destroy kills the whole group.
     */
    private ThreadGroup mThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), getClass().getName());

    /**
     * navigation view container
     */
    private final LayoutFrame mViewContent;

    private final ServicePermissions<?> mServicePermissions;


    /**
     * The order of steps matters. mSelection, mLoadingView and mViewTypeFiles must all be assigned
     * before initViewRoot and initViewFiles, because those methods pass them to the views they
     * build.
     */
    ImplFilePickerBasic(@NonNull ContextProvider contextProvider,
                        @NonNull ServicePermissions<?> servicePermissions,
                        @NonNull FilePickerSettings.ViewTypeRoot viewTypeSources,
                        @NonNull FilePickerSettings.ViewTypeFiles viewTypeFiles) {


        mContextProvider = contextProvider;
        // Both scoped executors are bound to this scope. Once it is left, main-thread work is
        // ignored and limited background work is interrupted.
        mScope = Scopes.enter(this);
        mScopedMain = Exec.inScope(Exec.inMain(), Exec.WhenOutOfScope.Ignore, mScope);
        mScopedLimited = Exec.inScope(Exec.inLimitedBackground(), Exec.WhenOutOfScope.Interrupt, mScope);

        mServicePermissions = servicePermissions;
        mViewContent = new LayoutFrame(contextProvider.getContext());
        mViewContainer = new FrameLayout(contextProvider.getContext());
        // The content is added first, and the loading view added later stacks
        // above it in the FrameLayout.
        mViewContainer.addView(mViewContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Each pool has a single thread, so additions to the selection run one at a time in
        // submission order. Removals run the same way, separately from additions.
        Executor addSelectionExecutor = Exec.from(MoreExecutors.listeningDecorator(Executors
                                                                                          .newFixedThreadPool(1,
                                                                                                              new NamedThreadFactory("fileSelectionAddThread", Thread.NORM_PRIORITY, false))));
        Executor removeSelectionExecutor = Exec.from(MoreExecutors.listeningDecorator(Executors
                                                                                              .newFixedThreadPool(1,
                                                                                                                  new NamedThreadFactory("fileSelectionRemoveThread", Thread.NORM_PRIORITY, false))));

        mSelection =
                new FileSelection(SM.getDSP(), addSelectionExecutor, removeSelectionExecutor);

        mViewContainer.setMinimumHeight(10);
        // When any data-source error is reported fixed, the shown or pending view is invalidated
        // so that it reloads. destroy unregisters this listener.
        mOnErrFixedListenerListener =
                SM.get().registerOnDSErrFixed((id, dto, error) -> {
                    if (getFPView() != null) {
                        notifyDataSetInvalidated();
                    }
                });

        // Built before both views because the flatten-out root view and the files view both
        // receive it. Being added after mViewContent, it draws over the content.
        mLoadingView = new ViewFilePickerLoading(mContextProvider.getContext());
        mViewContainer.addView(mLoadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mViewTypeFiles = viewTypeFiles;

        mViewRoot = initViewRoot(contextProvider, viewTypeSources);
        mViewFiles = initViewFiles(contextProvider, viewTypeFiles);

        // The overlay shows from construction until load's first switch has finished.
        mLoadingView.enabledLoadingTimeout(LV_LOAD_FP, true, false);
        // fail loudly if load() was never called
        mViewContainer.postDelayed(
                () -> {
                    if (mDestroyed) {
                        return;
                    }
                    if (!mLoaded) {
                        throw new IllegalStateException("You have to call " +
                                                                "load(@Nullable LocationSettings settings), " +
                                                                "otherwise the "
                                                                + "file picker won't appear");
                    }
                }, 5000);
    }

    /**
     * CenteredGrid and ScrollListHorz share FilePickerViewSources, FlattenOut gets its own view,
     * and any other type throws. The four listeners wired below are common to both root kinds.
     * Long-press and double-click are wired only on the files view.
     */
    private IFilePickerView initViewRoot(@NonNull ContextProvider contextProvider,
                                         @NonNull FilePickerSettings.ViewTypeRoot viewTypeSources) {
        IFilePickerView fr;
        switch (viewTypeSources.getType()) {
            case CenteredGrid:
            case ScrollListHorz:
                fr = new FilePickerViewSources(mContextProvider,
                                               viewTypeSources,
                                               mSelection);
                // A source that is not online logs in first (the user may be asked), then opens.
                ((FilePickerViewSources) fr).setOnOpenSourceListener(
                        (source, id) -> source.login(mContextProvider).whenDone(Exec.inMain(), login -> {
                            // A failed login is only logged, and the picker stays on the sources
                            // view.
                            if (login.isOk()) {
                                switchToViewFiles(source, id);
                            }
                            return login.logErr();
                        }));
                break;
            case FlattenOut:
                FilePickerViewSourcesFlattenOut f =
                        new FilePickerViewSourcesFlattenOut(contextProvider,
                                                            mServicePermissions,
                                                            mLoadingView,
                                                            mSelection,
                                                            (FilePickerSettings
                                                                    .VTR_FlattenOut) viewTypeSources,
                                                            mViewTypeFiles);
                // Opening a directory from the flatten-out view goes through onOpenDirectory,
                // which retries after the user fixes an error.
                f.setOnOpenDirectoryListener((source, dto, view) ->

                {
                    onOpenDirectory(source, dto, view);
                });
                fr = f;
                break;
            default:
                throw new IllegalStateException();
        }

        fr.setOnChangeIdListener((source, id) ->

        {
            dispatchOnChangeId(source, id);
        });
        fr.setOnChangeLocNameListener((id) ->

        {
            dispatchOnChangeLocName(id);
        });
        fr.setOnHasFilesChangedListener((type) ->

        {
            dispatchOnHasFilesChanged(type);
        });

        // The view receives whether any click listener was registered, as returned by
        // dispatchOnClickListener.
        fr.setOnClickListener((source, dto, view) ->

        {
            return dispatchOnClickListener(source, dto, view);
        });
        return fr;
    }

    /**
     * Runs on a thread forked into mThreads and blocks in await().get() until the files view has
     * loaded. On failure it shows a fix dialog on the main thread and waits for the user's answer.
     * If the user fixes the error, the whole switch is tried again; otherwise the loop ends. An
     * interruption or destroy ends it silently.
     */
    protected void onOpenDirectory(ISourceManager.ISource source, DTO dto, View view) {
        Forked.forkInto(mThreads, () -> {
            while (true) {
                try {
                    switchToViewFiles(source, dto.get(DTId.class)
                                                      .get()).await()
                            .get();
                    // Reached only after the load succeeded; a failed load jumps straight to the
                    // catch.
                    mViewFiles.setCustomRootId(dto.get(DTId.class).get());
                } catch (Throwable t) {
                    if (t instanceof InterruptedException || Thread.currentThread().isInterrupted() || mDestroyed) {
                        // we are definitely quitting here
                        return;
                    }
                    // The fix callback sets true. The second callback sets false only if nothing
                    // was set yet, so a fix reported before it is kept. cb.get() blocks this
                    // worker thread until one of them has set a value.
                    ConditionalBoolean cb = new ConditionalBoolean();
                    main.run(() ->
                                     Dlg.fixShowError(mContextProvider.getContext(),
                                                      DSErr.auto(t),
                                                      () -> cb.set(true), (handled) -> {
                                                 if (!cb.isSet()) {
                                                     cb.set(false);
                                                 }
                                             },
                                                      Optional.none()));
                    boolean fixOkay = false;
                    try {
                        fixOkay = cb.get();
                    } catch (InterruptedException e) {
                        // we are definitely quitting here
                        return;
                    }

                    // Starts the switch again from the top of the loop.
                    if (fixOkay) {
                        continue;
                    }
                }
                // Reached after a success or when the user did not fix the error.
                return;
            }
        });
    }

    private void dispatchOnChangeId(ISourceManager.ISource source, Optional<Id> id) {
        for (OnChangeIdListener listener : mListenerOnChangeId) {
            listener.onHasChangedId(source, id);
        }
    }

    /**
     * Last value seen by dispatchOnHasFilesChanged. It is false until the first event arrives.
     */
    private boolean mCurrentLocationHasFiles = false;

    private void dispatchOnChangeLocName(@NonNull Optional<String> id) {
        for (OnChangeLocNameListener listener : mListenerOnChangeLocName) {
            listener.onHasChangedLocName(id);
        }
    }

    private void dispatchOnHasFilesChanged(boolean hasFiles) {
        // Stored before notifying, so listeners that call currentLocationHasFiles already see the
        // new value.
        mCurrentLocationHasFiles = hasFiles;
        for (OnHasFilesChangedListener listener : mListenerOnHasFilesChangedListener) {
            listener.onHasFilesChanged(hasFiles);
        }
    }

    /**
     * Wired like the root view, plus a go-up route back to sources. Long-press and double-click
     * bridges are attached later, by the register methods.
     */
    private IFilePickerView initViewFiles(@NonNull ContextProvider contextProvider,
                                          @NonNull FilePickerSettings.ViewTypeFiles viewTypeFiles) {
        FilePickerViewFiles fv = new FilePickerViewFiles(contextProvider, viewTypeFiles,
                                                         mScopedMain, mScopedLimited, mLoadingView, mSelection,
                                                         mServicePermissions
        );
        // The Task returned by switchToViewSources is dropped here.
        fv.setOnGoUpListener(this::

                                     switchToViewSources);
        fv.setOnChangeIdListener((source, id) ->

        {
            dispatchOnChangeId(source, id);
        });
        fv.setOnChangeLocNameListener((locName) ->

        {
            dispatchOnChangeLocName(locName);
        });
        fv.setOnHasFilesChangedListener((type) ->

        {
            dispatchOnHasFilesChanged(type);
        });
        fv.setOnClickListener((source, dto, view) ->

        {
            return dispatchOnClickListener(source, dto, view);
        });
        return fv;
    }

    @Override
    public void setContentPadding(int left, int top, int right, int bottom) {
        mViewRoot.setContentPadding(left, top, right, bottom);
        mViewFiles.setContentPadding(left, top, right, bottom);
    }

    /**
     * Only the files view receives bitmap info providers.
     */
    void addBitmapInfoProvider(List<IBitmapInfoProvider> providers) {
        mViewFiles.addBitmapInfoProvider(providers);
    }

    /**
     * A pending view wins, so calls made during a switch reach the view being loaded. Both fields
     * are null before the first switch starts.
     */
    private IFilePickerView getFPView() {
        if (mViewNext != null) {
            return mViewNext;
        }
        return mViewActive;
    }

    /**
     * The selection gets the filter too, so selecting a whole location honours the same filter as
     * the views.
     */
    @Override
    public void setFilterMimeType(DTMimeType.MimeType.Filter filter) {
        mViewRoot.setFilterMimeType(filter);
        mViewFiles.setFilterMimeType(filter);
        mSelection.setFilterMimeType(filter);
    }

    /**
     * Returns the current location settings
     */
    @Override
    public Optional<LocationSettings> getLocationSettings() {
        return getFPView() == null ? Optional.none() : getFPView().getLocation();
    }

    @Override
    public View getView() {
        return mViewContainer;
    }

    @Override
    public Task<None> goUp() {
        return getFPView().goUp();
    }

    /**
     * Checks the pending view first. Example: while the files view is active and a switch to
     * sources is pending, mViewNext equals mViewRoot, so this returns false.
     */
    @Override
    public boolean canGoUp() {
        IFilePickerView v = getFPView();
        if (v == null) {
            return false;
        }

        if (mViewNext != null) {
            return mViewNext != mViewRoot;
        }

        return mViewActive != mViewRoot;
    }

    /**
     * Reflects the overlay state, whichever key enabled it.
     */
    @Override
    public boolean isWorkInProgress() {
        return mLoadingView.isLoadingEnabled();
    }

    @Override
    public void destroy() {
        // The scope is left before the views and the selection are torn down.
        Scopes.leave(this);

        mViewFiles.destroy();
        mViewRoot.destroy();

        mSelection.destroy();
        mListenerOnChangeId.clear();

        mListenerOnLongPress.clear();

        mListenerOnChangeLocName.clear();
        mListenerOnClickListener.clear();
        mListenerOnDoubleClickListener.clear();
        // killThreadGroup can block, since it throws InterruptedException, so it runs on a
        // separate thread instead of the caller.
        Forked.fork(() -> {
            try {
                Interrupt.killThreadGroup(mThreads);
            } catch (InterruptedException e) {
                // ignore
            }
        });


        SM.get().unregisterListener(mOnErrFixedListenerListener);
        Scopes.leave(mScope);
        // Set last. A retry loop that is still running sees it after its current step fails.
        mDestroyed = true;
    }

    @Override
    public IFileSelection getSelection() {
        return mSelection;
    }

    @Override
    public void setLoadingColor(int color) {
        mLoadingView.setBackgroundColor(color);
    }

    @Override
    public void setLoadingDrawable(Drawable drawable) {
        mLoadingView.setBackgroundDrawable(drawable);
    }

    @Override
    public void setLoadingAlpha(float alpha) {
        mLoadingView.setAlpha(alpha);
    }

    @Override
    public Optional<Id> getCurrentLocation() {
        return getFPView() == null ? Optional.none() : getFPView().getCurrentLocation();
    }

    /**
     * With no current location, the result is an already completed task holding an empty list. The
     * deselect variant below works the same way.
     */
    @Override
    public Task<List<DTOContainer>> selectAllInCurrentLocation() {
        Optional<Id> id = getCurrentLocation();
        if (id.isPresent()) {
            return mSelection.select(id.get());
        }
        return Task.create(Result.ok(new ArrayList<>()));
    }

    @Override
    public Task<List<DTOContainer>> deselectAllInCurrentLocation() {
        Optional<Id> id = getCurrentLocation();
        if (id.isPresent()) {
            return mSelection.deselect(id.get());
        }
        return Task.create(Result.ok(new ArrayList<>()));
    }

    @Override
    public void deselectAll() {
        mSelection.deselectAll();
    }

    @Override
    public void load(@Nullable LocationSettings settings) {
        // Set first, so the 5 s check in the constructor passes even if the load below fails.
        mLoaded = true;

        // Non-sources settings open the files view. If that fails, the error is logged, the picker
        // falls back to sources, and the overlay is cleared after the fallback. Otherwise, for
        // null settings or a sources location, sources are loaded with null. For sources settings,
        // mViewRoot.load(settings) then runs without its task being awaited.
        if (settings != null && !settings.isSourcesLocation()) {
            // isSetAsRoot is optional, and an absent value counts as false. Here getDirectory()
            // must hold a value.
            if (settings.isSetAsRoot().isPresent() && settings.isSetAsRoot().get()) {
                mViewFiles.setCustomRootId(settings.getDirectory().get());
            }
            switchToViewFiles(settings).whenDone(Exec.inMain(), (res) -> {
                if (res.isOk()) {
                    mLoadingView.disableLoading(LV_LOAD_FP);
                } else {
                    res.logErr();
                    switchToViewSources().whenDone(Exec.inMain(), (res2 -> {
                        mLoadingView.disableLoading(LV_LOAD_FP);
                        return Result.none();
                    }));

                }
                return Result.none();
            });
        } else {
            switchToViewSources().whenDone(Exec.inMain(), result -> {
                if (!result.isOk()) {
                    result.logErr();
                } else {
                    if (settings != null && settings.isSourcesLocation()) {
                        mViewRoot.load(settings);
                    }
                }
                mLoadingView.disableLoading(LV_LOAD_FP);
                return Result.none();
            });
        }
    }

    /**
     * Only FilePickerViewSources takes the gray-out flag; the flatten-out root does not. The
     * sources view always loads with null settings here.
     */
    private Task<None> switchToViewSources() {
        mViewNext = mViewRoot;
        if (mViewRoot instanceof FilePickerViewSources) {
            ((FilePickerViewSources) mViewRoot).setGrayoutOfflineSources(mGrayOutOfflineSources);
        }
        mViewRoot.clearErrorQueue();
        return mViewRoot.load(null).whenDone(Exec.inMain(), r -> {
            if (r.isOk()) {
                switchView(mViewRoot, r.get());
                return Result.none();
            } else {
                r.logErr();
                return Result.err(r.getErr());
            }
        });
    }

    /**
     * Both overloads wrap the source and id in LocationSettings with its last two arguments null.
     */
    private Task<None> switchToViewFiles(ISourceManager.ISource source, Id id) {
        return switchToViewFiles(new LocationSettings(source, id, null, null));
    }

    private Task<None> switchToViewFiles(ISourceManager.ISource source, DTO item) {
        return switchToViewFiles(new LocationSettings(source, item.get(DTId.class).get(), null, null));
    }

    /**
     * On failure, mViewNext is cleared only if it still points at the files view. Example: if a
     * switch to sources started meanwhile, mViewNext equals mViewRoot and is kept.
     */
    private Task<None> switchToViewFiles(LocationSettings settings) {
        mViewNext = mViewFiles;
        mViewFiles.clearErrorQueue();
        return mViewFiles.load(settings).whenDone(Exec.inMain(), (r) -> {
            if (r.isOk()) {
                switchView(mViewFiles, r.get());
                return Result.none();
            } else {
                if (mViewNext == mViewFiles) {
                    mViewNext = null;
                }
                r.logErr();
                return Result.err(r.getErr());
            }
        });
    }

    /**
     * Synchronized, and called on the main thread from whenDone. onViewRemove fires only when the
     * active view actually changes, so reloading the same view keeps it attached.
     */
    private synchronized Result<None, Err<?>> switchView(IFilePickerView view, View inflated) {
        mViewNext = null;
        if (mViewActive != null && mViewActive != view) {
            mViewActive.onViewRemove();
        }
        mViewActive = view;

        mViewContent.switchView(true,
                                inflated,
                                new LayoutLinear.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    ViewGroup.LayoutParams.MATCH_PARENT),
                                false);
        return Result.none();
    }

    /**
     * hasPressed true with at least one listener calls onHasLongPressed. Any other case calls
     * onUpAfterLongPress, and with no listeners both loops do nothing.
     */
    private void dispatchOnLongPressListener(ISourceManager.ISource source, DTO dto, View view,
                                             boolean hasPressed) {
        if (hasPressed && mListenerOnLongPress.size() > 0) {

            for (OnLongPressListener listener : mListenerOnLongPress) {
                listener.onHasLongPressed(source, dto, view);
            }
        } else {

            for (OnLongPressListener listener : mListenerOnLongPress) {
                listener.onUpAfterLongPress(source, dto, view);
            }

        }
    }

    /**
     * Returns whether any listener received the click. Every listener is called in registration
     * order.
     */
    private boolean dispatchOnClickListener(ISourceManager.ISource source, DTO dto, View view) {

        if (mListenerOnClickListener.size() < 1) {
            return false;
        }

        for (OnClickListener listener : mListenerOnClickListener) {
            listener.onHasClickedFile(source, dto, view);
        }

        return true;
    }

    private boolean dispatchOnDoubleClickListener(ISourceManager.ISource source, DTO dto,
                                                  View view) {

        if (mListenerOnDoubleClickListener.size() < 1) {
            return false;
        }

        for (OnDoubleClickListener listener : mListenerOnDoubleClickListener) {
            listener.onDoubleClick(source, dto, view);
        }

        return true;
    }

    @Override
    public OnChangeIdListener registerOnChangeIdListener(OnChangeIdListener listener) {
        mListenerOnChangeId.add(listener);
        return listener;
    }

    @Override
    public boolean unregisterOnChangeIdListener(OnChangeIdListener listener) {
        return mListenerOnChangeId.remove(listener);
    }

    /**
     * The bridge to the files view is installed only when the first listener arrives, and
     * unregistering the last one removes it. The list allows duplicates, so a listener added twice
     * is called twice.
     */
    @Override
    public OnLongPressListener registerOnLongPressListener(OnLongPressListener listener) {
        if (mListenerOnLongPress.size() < 1) {
            mViewFiles.setLongPressListener(new OnLongPressListener() {
                @Override
                public void onHasLongPressed(ISourceManager.ISource source, DTO dto, View view) {
                    dispatchOnLongPressListener(source, dto, view, true);
                }

                @Override
                public void onUpAfterLongPress(ISourceManager.ISource source, DTO dto, View view) {
                    dispatchOnLongPressListener(source, dto, view, false);
                }
            });
        }

        mListenerOnLongPress.add(listener);
        return listener;
    }

    @Override
    public boolean unregisterOnLongPressListener(OnLongPressListener listener) {
        boolean success = mListenerOnLongPress.remove(listener);

        if (mListenerOnLongPress.size() < 1) {
            mViewFiles.setLongPressListener(null);
        }
        return success;
    }

    /**
     * Uses the same lazy bridge as long-press. The method reference matches the double-click
     * listener shape of the files view.
     */
    @Override
    public OnDoubleClickListener registerOnDoubleClickListener(OnDoubleClickListener listener) {
        if (mListenerOnDoubleClickListener.size() < 1) {
            mViewFiles.setDoubleClickListener(this::dispatchOnDoubleClickListener);
        }

        mListenerOnDoubleClickListener.add(listener);
        return listener;
    }

    @Override
    public boolean unregisterOnDoubleClickListener(OnDoubleClickListener listener) {
        boolean success = mListenerOnDoubleClickListener.remove(listener);

        if (mListenerOnDoubleClickListener.size() < 1) {
            mViewFiles.setDoubleClickListener(null);
        }
        return success;
    }

    @Override
    public void useSourcePrefixForLocName(boolean enable) {
        mViewFiles.useSourcePrefixForLocName(enable);
    }

    @Override
    public OnChangeLocNameListener registerOnChangeLocNameListener(OnChangeLocNameListener listener) {
        mListenerOnChangeLocName.add(listener);
        return listener;
    }

    @Override
    public boolean unregisterOnChangeLocNameListener(OnChangeLocNameListener listener) {
        return mListenerOnChangeLocName.remove(listener);
    }

    @Override
    public OnClickListener registerOnClickListener(OnClickListener listener) {
        mListenerOnClickListener.add(listener);
        return listener;
    }

    @Override
    public boolean unregisterOnClickListener(OnClickListener listener) {
        return mListenerOnClickListener.remove(listener);
    }

    @Override
    public OnHasFilesChangedListener registerOnHasFilesChangedListener(OnHasFilesChangedListener listener) {
        mListenerOnHasFilesChangedListener.add(listener);
        return listener;
    }

    /**
     * Removes a has-files listener. The list allows duplicates, so only the first matching entry
     * is removed.
     */
    @Override
    public boolean unregisterListener(OnHasFilesChangedListener listener) {
        return mListenerOnHasFilesChangedListener.remove(listener);
    }

    /**
     * Reaches the pending view if a switch is under way, otherwise the active view.
     */
    @Override
    public void notifyDataSetInvalidated() {
        getFPView().notifyDataSetInvalidated();
    }

    @Override
    public void notifyDataSetChanged() {
        getFPView().notifyDataSetChanged();
    }

    /**
     * Served from the cached value rather than by asking the view.
     */
    @Override
    public boolean currentLocationHasFiles() {
        return mCurrentLocationHasFiles;
    }
}
