/*
 * Hosts the photo-selection step of a prints order. A configured file picker shows only images,
 * and its selection is mirrored into mSelectedFiles while a bottom bar shows the count, previews
 * are queued, and a long-press or double-click zoom view is offered. When the user moves on or
 * back, updateProject diffs the selection against the files already in the working project on a
 * background task. It adds or removes prints, pushes a history version, stores the picker location
 * and, when leaving backwards, discards a project that has no prints. When an existing project is
 * passed in, its prints are preselected.
 */
package de.brilaro.cewe.applib.print.ui.task.a_selectprints;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.ViewDirectory;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.filepicker.ExpandedImageView;
import de.brilaro.android.filepicker.FilePickerBuilder;
import de.brilaro.android.filepicker.FilePickerSettings;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.BmpInfoProvider_Err;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.Globals;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewRaisedButtonBottomBar;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.PrintsEditor;
import de.brilaro.cewe.prints.model.LastUsedSettings;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.property.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import std.Err;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Picker screen that turns the chosen image ids into prints of a CWProjectAbstractPrints;
 * subclasses can hook into selection changes, the bottom bar policy and project creation.
 */
public class UIS_Photoselection<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> {


    protected IFilePicker mFilePicker;
    protected CWProjectAbstractPrints mWorkingProject;
    private Class<? extends AbsUserInterfaceState> mNextState;
    private ViewRaisedButtonBottomBar mViewBottomActionBar;
    private ExpandedImageView mExpandedImageView;
    /**
     * Current picker selection, replaced wholesale by each selection callback and by
     * setSelectedFiles rather than edited in place.
     */
    protected Set<Id> mSelectedFiles;
    /**
     * Ids that were prints when the state opened; updateProject diffs mSelectedFiles against it,
     * and null means no baseline, so the project is rebuilt from the selection.
     */
    protected Set<Id> mFilesAlreadyInWorkingProject;
    protected String mCurrentLocName;
    /**
     * When non-null, shown in the bottom bar instead of the selected-photos count.
     */
    private String mAlternateText = null;
    /**
     * Chooses whether a back navigation first runs updateProject or goes backward at once.
     */
    private boolean mUpdateProjectOnBackAction = true;
    private String mStandardFormat;
    private IFilePicker.LocationSettings mLocationSettings;
    /**
     * Created lazily by getImagePreviews and stays null while there is no working project.
     */
    private ImagePreviews mImagePreviews;
    /**
     * Set false in the constructor; when true, goToNextState goes to the settings-for-all-prints
     * state.
     */
    protected boolean mNewWorkingProject;
    protected StoreLocation mStoreLocation;

    public UIS_Photoselection(UICtrl uiController,
                              String filePickerTitle,
                              Class<? extends AbsUserInterfaceState> nextState,
                              CWProjectAbstractPrints workingProjectAllowNull,
                              int allowedSelection,
                              String standardFormat,
                              IFilePicker.LocationSettings locationPreferablyAllowNull, StoreLocation storeLocation) throws SwitchingException {
        super(uiController, filePickerTitle);
        setBackgroundColor(Color.WHITE, false);

        mStoreLocation = storeLocation;
        mNewWorkingProject = false;
        mNextState = nextState;
        mLocationSettings = locationPreferablyAllowNull;
        mWorkingProject = workingProjectAllowNull;
        mStandardFormat = standardFormat;
        // With an existing model, the project's last-used default article id overrides the
        // standardFormat argument; otherwise the given format is written into the project's
        // settings.
        if (mWorkingProject != null && mWorkingProject.getModel().isPresent()) {
            Property<LastUsedSettings> lastUsedSettingsProperty = mWorkingProject.getModel().get().lastUsedSettings();
            if (!lastUsedSettingsProperty.isEmpty()) {
                mStandardFormat = lastUsedSettingsProperty.get().defaultArticleId().get();
            } else if (mStandardFormat != null){
                lastUsedSettingsProperty.get().defaultArticleId().set(mStandardFormat);
            }
        }
        mSelectedFiles = new HashSet<>();

        mExpandedImageView = new ExpandedImageView(mController);

        // With an existing model, the picker reopens at the source, directory and first visible
        // file saved last time, overriding the location settings argument.
        if (mWorkingProject != null && mWorkingProject.getModel().isPresent()) {
            LastUsedSettings lastUsedSettings = mWorkingProject.getModel().get().lastUsedSettings().get();
            IFilePicker.LocationSettings locationSettings = new IFilePicker.LocationSettings(
                    lastUsedSettings.filePickerSourceId().get(),
                    Optional.some(lastUsedSettings.filePickerDirectory().get()),
                    Optional.some(lastUsedSettings.filePickerOffset().get()),
                    Optional.some(false)
            );
            mLocationSettings = locationSettings;
        }

        // A single click starts the selection; the root shows a centered grid and folders list
        // files newest-modified first, scrolled to the beginning. The view listener pads directory
        // tiles at the top by the default padding and gives image tiles the selection checkbox
        // style.
        mFilePicker = new FilePickerBuilder(uiController, uiController.getServicePermissions())
                .setSelectionStartMode(IFilePicker.SelectionStartMode.SINGLE_CLICK)
                .setViewTypeRoot(new FilePickerSettings.VTR_CenteredGrid.Builder().create())
                .setViewTypeFiles(new FilePickerSettings.VTF_ExperienceVert.Builder()
                        .setSorting(FilePickerSettings.Sorting.LastModifiedDescending)
                        .setScrollStartMode(FilePickerSettings.VTF_Scroll.ScrollStartMode.Beginning)
                        .setViewGetterListener(new IDataSourceViewGetter.OnViewCreatedListener() {
                            @Override
                            public void onCreatedViewDirectory(View dataSourceView, int position, DTO forDTO, boolean isSelected) {
                                int defPadding = getContext().getResources().getDimensionPixelSize(de.brilaro.cewe.applib.print.R.dimen.defaultPadding);
                                ((ViewDirectory) dataSourceView).setExtraPadding(0, defPadding, 0, 0);
                            }

                            @Override
                            public void onCreatedViewImage(View dataSourceView, int position, Optional bmpInfo, boolean isSelected) {
                                ((ViewImage2) dataSourceView).setSelectionCheckboxStyle(true);
                            }

                            @Override
                            public void onReusingViewImage(View dataSourceView, int position, Optional bmpInfo, boolean isSelected) {
                            }

                            @Override
                            public void onCreatedViewRegular(View dataSourceView, int position, DTO forDTO, boolean isSelected) {
                            }

                            @Override
                            public void onCreatedViewLoadingPage(View dataSourceView, boolean isSelected) {
                            }

                            @Override
                            public void onCreatedViewVideo(View dataSourceView, int position, DTO forDTO, boolean isSelected) {
                            }
                        })
                        .create())
                .addBitmapInfoProvider(new BmpInfoProvider_Err((ContextProvider) mController))
                .build();

        // Many files may be selected at once, and the MIME filter keeps only image entries in the
        // listing.
        mFilePicker.getSelection().setSelectionType(IFileSelection.SelectionType.Mutliple);
        // set filter mimetype
        mFilePicker.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
        // The callback is posted through the controller before rebuilding the action bar, keeping
        // the last location title and only changing whether the select-all actions may show.
        mFilePicker.registerOnHasFilesChangedListener(hasFiles -> ((UIController) mController).post(() -> setActionBar(mCurrentLocName, hasFiles)));
        // Rebuilds the options menu on an id change, so the create-menu listener set in
        // setActionBar recomputes item visibility.
        mFilePicker.registerOnChangeIdListener((iSource, iterable) -> ((UIController) mController).getActivity().invalidateOptionsMenu());
        // A location change resets hasFiles to false; the has-files listener turns the select
        // actions back on later. With no location name, the generic choose-photos title is used.
        mFilePicker.registerOnChangeLocNameListener(locName -> {
            if (locName.isPresent()) {
                setActionBar(locName.get(), false);
            } else {
                setActionBar(getContext().getString(R.string.choose_photos), false);
            }
        });
        // The zoomed image is only shown while the finger stays down: onHasLongPressed opens it
        // and onUpAfterLongPress closes it.
        mFilePicker.registerOnLongPressListener(new IFilePicker.OnLongPressListener() {
            @Override
            public void onHasLongPressed(ISourceManager.ISource iSource, DTO dto, View v) {
                // For video tiles the zoom starts at the frame currently shown; -1 is passed for
                // every other view.
                int frameIndex = -1;
                if (v instanceof ViewVideo) {
                    ViewVideo videoView = (ViewVideo) v;
                    frameIndex = videoView.getCurrentFrameIndex();
                }

                if (dto != null) {
                    // Zooms only entries that expose a DTId; null or id-less entries are ignored.
                    if (dto.getAbstraction(DTId.class).isOk()) {
                        final Id id = dto.get(DTId.class).get();
                        mExpandedImageView.zoomImageFromThumb(v, id, frameIndex);
                    }
                }
            }

            @Override
            public void onUpAfterLongPress(ISourceManager.ISource iSource, DTO dto, View v) {
                // close the expanded view when the long press ends
                mExpandedImageView.closeZoomedImage();
            }
        });
        // Unlike the long press, a double-click zoom stays open until dispatchBackButtonClick lets
        // the expanded view consume a back press.
        mFilePicker.registerOnDoubleClickListener(new IFilePicker.OnDoubleClickListener() {
            @Override
            public void onDoubleClick(ISourceManager.ISource iSource, DTO dto, View v) {
                // open the expanded view on a double click
                int frameIndex = -1;
                if (v instanceof ViewVideo) {
                    ViewVideo videoView = (ViewVideo) v;
                    frameIndex = videoView.getCurrentFrameIndex();
                }

                if (dto != null) {
                    if (dto.getAbstraction(DTId.class).isOk()) {
                        final Id id = dto.get(DTId.class).get();
                        mExpandedImageView.zoomImageFromThumb(v, id, frameIndex);
                    }
                }
            }
        });
        // Each callback refreshes the bottom bar from the selection's current set, then stores
        // that set, then calls the overridable hook; previews are thus made or removed only for
        // selected or deselected lists.
        mFilePicker.getSelection().registerListener(new IFileSelection.FileSelectionListener() {
            @Override
            public void onFilesSelected(IFileSelection iFileSelection, List<DTOContainer> avFiles) {
                updateUI(iFileSelection.getSelectedFiles());
                mSelectedFiles = iFileSelection.getSelectedFiles();
                UIS_Photoselection.this.onFilesSelected(iFileSelection, avFiles);
            }

            @Override
            public void onFilesDeselected(IFileSelection iFileSelection, List<DTOContainer> avFiles) {
                updateUI(iFileSelection.getSelectedFiles());
                mSelectedFiles = iFileSelection.getSelectedFiles();
                UIS_Photoselection.this.onFilesDeselected(iFileSelection, avFiles);
            }

            @Override
            public void onAllFilesDeselected(IFileSelection iFileSelection, List<Id> avIds) {
                updateUI(iFileSelection.getSelectedFiles());
                mSelectedFiles = iFileSelection.getSelectedFiles();
            }

            @Override
            public void onPredictionChanged(IFileSelection iFileSelection) {

            }
        });
        // While loading, the picker shows this background drawable at 70% opacity.
        mFilePicker.setLoadingDrawable(mContext.getResources().getDrawable(R.drawable.default_structured_background));
        mFilePicker.setLoadingAlpha(0.7f);
        // Children are added picker, bottom bar, then expanded view, so the zoom view comes last
        // and lies over the other two.
        addView(mFilePicker.getView());
        mViewBottomActionBar = new ViewRaisedButtonBottomBar(getContext());
        mViewBottomActionBar.setNextButtonClickListener(view -> goToNextState(false));
        addView(mViewBottomActionBar);
        addView(mExpandedImageView);
        setActionBar(getContext().getString(R.string.choose_photos), false);

        // Preselects the project's existing prints and keeps that id set as the baseline that
        // updateProject compares with.
        if (mWorkingProject != null && mWorkingProject.getModel().isPresent()) {
            PrintsEditor editor = mWorkingProject.getAbstraction(PrintsEditor.class).get();
            Set<Id> ids = editor.groupById().keySet();
            setSelectedFiles(ids);
            mFilesAlreadyInWorkingProject = ids;
        }
    }

    /**
     * Uses an allowed selection of 1 and no location settings; those are still replaced from a
     * project that has a model.
     */
    public UIS_Photoselection(UICtrl uiController, String filePickerTitle, Class<? extends AbsUserInterfaceState> nextState, CWProjectAbstractPrints workingProjectAllowNull, String standardFormat, StoreLocation storeLocation) throws SwitchingException {
        this(uiController, filePickerTitle, nextState, workingProjectAllowNull, 1, standardFormat, null, storeLocation);
    }

    /**
     * Like the constructor above but without a store location, so createProject writes none into
     * new projects.
     */
    public UIS_Photoselection(UICtrl uiController, String filePickerTitle, Class<? extends AbsUserInterfaceState> nextState, CWProjectAbstractPrints workingProjectAllowNull, String standardFormat) throws SwitchingException {
        this(uiController, filePickerTitle, nextState, workingProjectAllowNull, 1, standardFormat, null, null);
    }

    @Override
    protected void onAppear() {
        // Starts the listing at mLocationSettings, which may be null when no location was given
        // and no project model exists.
        mFilePicker.load(mLocationSettings);
    }

    @Override
    protected boolean releasePriorStateChange(Runnable onAbortedListener) {
        // Always returns false for this state and never runs onAbortedListener.
        return false;
    }

    /**
     * Replaces the count text at once by refreshing from the current selection.
     */
    protected void setAlternateText(String alternateText) {
        mAlternateText = alternateText;
        updateUI(mSelectedFiles);
    }

    /**
     * With zero ids and the default hideBottomBarOnZeroItems the bar is hidden, which also blocks
     * goToNextState. With three ids the bar shows photos_selected formatted with 3, unless
     * alternate text is set.
     */
    private void updateUI(Set<Id> ids) {
        if (ids.size() <= 0 && hideBottomBarOnZeroItems()) {
            mViewBottomActionBar.hide();
            return;
        } else {
            String photosText = mContext.getString(R.string.photos_selected, ids.size());
            String bottomBarText = mAlternateText != null ? mAlternateText : photosText;
            mViewBottomActionBar.setPriceText(bottomBarText);
            mViewBottomActionBar.show();
        }
    }

    /**
     * Called when files were deselected in the file picker; removes their previews.
     *
     * @param iFileSelection The IFileSelection in which the avFiles were deselected
     * @param avFiles        Files which were deselected
     */
    protected void onFilesDeselected(IFileSelection iFileSelection, List<DTOContainer> avFiles) {
        // Each deselected container's id has its preview removal queued; nothing happens when no
        // project exists.
        for (DTOContainer container : avFiles) {
            Id id = container.getId();
            removePreview(id);
        }
    }

    /**
     * Called when files were selected in the file picker; queues previews for them.
     *
     * @param iFileSelection The IFileSelection in which the avFiles were selected
     * @param avFiles        Files which were selected
     */
    protected void onFilesSelected(IFileSelection iFileSelection, List<DTOContainer> avFiles) {
        // Queues a preview for each newly selected id, read through the controller's global VFS
        // pool.
        for (DTOContainer container : avFiles) {
            Id id = container.getId();
            makePreview(getController().getGlobalVFSPool(), id);
        }
    }

    @Override
    public Context getContext() {
        return ((UIController) mController).getContext();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centers the picker horizontally in the controller and aligns the bottom bar to the same
        // left edge. For a 1080-pixel controller and a 1000-pixel picker, leftMargin = 540 - 500 =
        // 40.
        int widthUIController = ((UIController) mController).getWidth();
        int widthFilePicker = mFilePicker.getView().getMeasuredWidth();
        int leftMargin = widthUIController / 2 - widthFilePicker / 2;

        // The bar sits at the bottom of the given bounds over the picker; with b = 1920 and a bar
        // 160 high, its top is 1760.
        int heightViewAction = mViewBottomActionBar.getMeasuredHeight();
        int topMargin = (b) - heightViewAction;
        mViewBottomActionBar.layout(leftMargin, topMargin, leftMargin + mViewBottomActionBar.getMeasuredWidth(), topMargin + mViewBottomActionBar.getMeasuredHeight());
        mFilePicker.getView().layout(leftMargin, t, leftMargin + mFilePicker.getView().getMeasuredWidth(), t + mFilePicker.getView().getMeasuredHeight());

        // The zoom view covers the whole area from the origin to r and b.
        mExpandedImageView.layout(0, 0, r, b);
    }

    /**
     * Runs the project update under a non-cancelable progress indicator that appears without
     * delay, then calls onDone after completion. When updateProject returns null (no working
     * project), onDone runs straight away.
     */
    public void updateProject(boolean arrangeOrder, final Runnable onDone) {
        final ListenableFuture future = updateProject(arrangeOrder);
        if (future != null) {
            future.addCallback(new PostFutureCallback() {
                @Override
                protected void onCompleted(Object result) {
                    super.onCompleted(result);
                    if (onDone != null) {
                        onDone.run();
                    }
                }
            });
            getController().getFutureManager().prepare(future).setProgressDelay(0).setCancelable(false).attach();
        } else {
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The picker gets the full width and height exactly; the bar is measured with at most the
        // full height.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int freeHeight = height;
        int ws = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);

        int hs = View.MeasureSpec.makeMeasureSpec(freeHeight, View.MeasureSpec.AT_MOST);

        mViewBottomActionBar.measure(ws, hs);
        if (mViewBottomActionBar.isShown()) {
            mViewBottomActionBar.getBottomBarHeight();
        }

        // the file picker takes the full height; the bottom bar is laid out over it
        int ws2 = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int hs2 = View.MeasureSpec.makeMeasureSpec(freeHeight, View.MeasureSpec.EXACTLY);
        mFilePicker.getView().measure(ws2, hs2);

        // The zoom view receives the parent's own specs unchanged.
        mExpandedImageView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Going back passes false to updateProject, so a project with no prints is removed from the
     * workspace before the controller navigates backward.
     */
    protected void onGoBack() {
        if (mUpdateProjectOnBackAction) {
            updateProject(false, () -> ((UIController) mController).goBackward());
        } else {
            ((UIController) mController).goBackward();
        }
    }

    /**
     * Only print-list or settings-for-all next states are handled; any other next state throws.
     * Without forceNext it proceeds only while the bottom bar is visible, which with default
     * settings means at least one photo is selected.
     */
    protected void goToNextState(boolean forceNext) {
        if (AbsUIS_PrintList.class.isAssignableFrom(mNextState) || UIS_SettingsForAllPrints.class.isAssignableFrom(mNextState)) {
            if (mViewBottomActionBar.isShown() || forceNext) {
                // Runs after the update has completed, so the next state sees the updated working
                // project; it is registered as the activity's working project in both branches.
                Runnable finished = () -> {
                    if (mNewWorkingProject || UIS_SettingsForAllPrints.class.isAssignableFrom(mNextState)) {
                        AbsActivityCewe.setWorkingProject(getContext(), mWorkingProject);
                        UIStates.setGoingForward(getController(), () -> new UIS_SettingsForAllPrints(getController(), mWorkingProject));

                    } else {
                        AbsActivityCewe.setWorkingProject(getContext(), mWorkingProject);
                        ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), "___", mWorkingProject, false);
                    }
                };
                // Passing true keeps the project even if it has no prints yet, so it is created or
                // updated rather than removed.
                updateProject(true, finished);
            }
        } else {
            throw new NotYetImplementedException();
        }
    }

    @Override
    protected void release() {
        // Destroys the picker before the base release.
        mFilePicker.destroy();
        super.release();
    }

    /**
     * The appear flag decides whether an empty project survives. With no working project, null is
     * returned. With a project that has prints, or with appear true, a background task creates,
     * initialises or diffs it. Otherwise the project is removed from the workspace through the
     * misc executor, whose future yields false when removal throws.
     */
    protected ListenableFuture updateProject(final boolean appear) {
        if (mWorkingProject == null || (mWorkingProject.getModel().isPresent() && !mWorkingProject.getModel().get().prints().isEmpty()) || appear) {
            if (mWorkingProject != null) {
                // The task catches every exception, printing it, and still returns Result.none(),
                // so callers waiting on the future see a normal completion even on failure.
                final Task<Result<None, Err>> makeProject = Task.create(Exec.inBackground(), () -> {
                    try {
                        String createdAt = android.text.format.DateFormat.getDateFormat(mContext).format(new Date());
                        String projectName = getRString(de.brilaro.cewe.applib.print.R.string.sc_created_at, createdAt);
                        // Without a baseline set the project is rebuilt from the selection; so is
                        // a project the workspace doesn't hold, which is replaced by a new one of
                        // the same class.
                        boolean changed = mFilesAlreadyInWorkingProject == null;

                        if (!isProjectExisting()) {
                            mWorkingProject = createProject(projectName);
                            // initialize new project
                            changed = true;
                        }

                        if (changed) {
                            // Rebuilds the prints from the whole selection with the standard
                            // format and records a single created version.
                            mWorkingProject.initEmpty(projectName, new ArrayList<>(mSelectedFiles), mStandardFormat);
                            mWorkingProject.getHistoryProvider(mWorkingProject).pushVersion(mWorkingProject.getModel().get(), "Created Project");
                        } else {
                            boolean versionChanged = false;
                            // Diff pass: for baseline {A, B} and selection {B, C}, C is added with
                            // the standard format, default quantity and default aspect ratio, and
                            // A is removed. Then one version is pushed for both changes; no
                            // version is pushed when nothing differs.
                            for (final Id id : mSelectedFiles) {
                                if (!mFilesAlreadyInWorkingProject.contains(id)) {
                                    // selected image is new, add to workingproject
                                    PrintAspectRatio presetAspectR = mWorkingProject.getModel().get()
                                            .lastUsedSettings()
                                            .get()
                                            .defaultAspectRatio()
                                            .get();
                                    mWorkingProject.getAbstraction(PrintsEditor.class).get().addPrint(
                                            id,
                                            mStandardFormat,
                                            mWorkingProject.getModel().get()
                                                    .lastUsedSettings()
                                                    .get()
                                                    .defaultQuantity()
                                                    .get(),
                                            presetAspectR
                                    );
                                    versionChanged = true;
                                }
                            }

                            for (final Id id : mFilesAlreadyInWorkingProject) {
                                if (!mSelectedFiles.contains(id)) {
                                    // selected image does not exist anymore and must be removed from the collection!
                                    mWorkingProject.getAbstraction(PrintsEditor.class).get().removePrints(id);
                                    versionChanged = true;
                                }
                            }

                            if (versionChanged) {
                                mWorkingProject.getHistoryProvider(mWorkingProject).pushVersion(mWorkingProject.getModel().get(), "Added/Removed images");
                            }
                        }

                        // Saves the picker's current source, directory and first visible file into
                        // the last-used settings, so the constructor can reopen the picker there
                        // next time.
                        Optional<IFilePicker.LocationSettings> maybeLoc = mFilePicker.getLocationSettings();
                        if (maybeLoc.isPresent()) {
                            final PrintCollection collection = mWorkingProject.getModel().asNullable();
                            if (collection != null) {
                                final LastUsedSettings lastUsedSettings = collection.lastUsedSettings().get();
                                lastUsedSettings.filePickerSourceId().set(maybeLoc.get().getSourceId());
                                lastUsedSettings.filePickerDirectory().set(maybeLoc.get().getDirectory().asNullable());
                                lastUsedSettings.filePickerOffset().set(maybeLoc.get().getFirstVisibleFile().asNullable());
                                mWorkingProject.save(CWProject.SafeKind.Auto);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return Result.none();
                });
                // GCD runs the task and blocks until it finishes, so the returned future completes
                // only after the save.
                return GCD.submit("makeProject", makeProject::await);
            }
        } else {
            // an empty project is discarded when leaving backwards
            return Globals.MiscExecutor.submit(() -> {
                try {
                    ((UIController) mController).getWorkspace().remove(mWorkingProject.getId()).get();
                    return true;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return false;
                }
            });
        }
        return null;
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Back presses are consumed in order: close the zoom view, else go up one folder, else
        // leave the state via onGoBack; true is always returned.
        if (mExpandedImageView.onBackButtonPress()) {
            return true;
        } else if (mFilePicker.canGoUp()) {
            mFilePicker.goUp();
            return true;
        }

        onGoBack();
        return true;
    }


    /**
     * Creates a workspace project of the same class as the current working project and blocks
     * until it exists. If a store location is set, it is written in the same save transaction, and
     * a save error is thrown as an exception.
     */
    protected CWProjectAbstractPrints createProject(final String projectName) throws Err.ErrException {
        final CWProjectAbstractPrints project = ((UIController) mController).getWorkspace().create(
                mWorkingProject.getClass(), projectName, DTProjectStatus.ProjectStatus.Normal
        ).get();
        if (mStoreLocation != null) {
            final Result<None, DSErr> result = project.save(CWProject.SafeKind.Auto, dataSourceTransaction -> CWProjectIndex.writeStoreLocation(dataSourceTransaction, mStoreLocation));
            if(result.hasErr()) {
                throw result.getErr().asException();
            }
        }
        return project;
    }

    /**
     * Blocks on the workspace query, so it is meant for the background task in updateProject.
     */
    protected boolean isProjectExisting() {
        return ((UIController) mController).getWorkspace().has(mWorkingProject.getId()).get();
    }

    public boolean getUpdateProjectOnBackAction() {
        return mUpdateProjectOnBackAction;
    }

    public void setUpdateProjectOnBackAction(boolean updateProjectOnBackAction) {
        mUpdateProjectOnBackAction = updateProjectOnBackAction;
    }

    /**
     * Clears and rebuilds the whole action bar on each call, with the up action routed through
     * dispatchBackButtonClick. Select-all and deselect-all show only when the current location has
     * files and is set. The config action shows only at the root, with no current location.
     */
    protected void setActionBar(String currentlocName, final boolean hasCurrentFiles) {
        mCurrentLocName = currentlocName;
        Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_Photoselection! (Title: " + getRString(de.brilaro.cewe.applib.print.R.string.choose_photos) + ")");
        getActionbarConfigurator().clear();
        if (mFilePicker != null) {
            getActionbarConfigurator().setHierarchyUpAction(item -> {
                dispatchBackButtonClick();
            });
        }
        getActionbarConfigurator()
                .setTitle(currentlocName)
                .setActionbarMenu(de.brilaro.cewe.applib.print.R.menu.menu_photoselection)
                .addAction(de.brilaro.cewe.applib.print.R.id.action_select_all, item -> mFilePicker.selectAllInCurrentLocation())
                .addAction(de.brilaro.cewe.applib.print.R.id.action_deselect_all, item -> mFilePicker.deselectAllInCurrentLocation())
                .addAction(de.brilaro.cewe.applib.print.R.id.action_config, item -> SourceManager.showSettingsDialog((ContextProvider) mController, null))
                .setListenerOnCreateOptionsMenu(menu -> {
                    if (menu != null && menu.findItem(de.brilaro.cewe.applib.print.R.id.action_select_all) != null && menu.findItem(de.brilaro.cewe.applib.print.R.id.action_deselect_all) != null) {
                        boolean showSelectAll = hasCurrentFiles && mFilePicker.getCurrentLocation().isPresent();
                        menu.findItem(de.brilaro.cewe.applib.print.R.id.action_select_all).setVisible(showSelectAll);
                        menu.findItem(de.brilaro.cewe.applib.print.R.id.action_deselect_all).setVisible(showSelectAll);
                        menu.findItem(de.brilaro.cewe.applib.print.R.id.action_config).setVisible(!mFilePicker.getCurrentLocation().isPresent());
                    }
                })
                .apply();
    }

    /**
     * Reselects the given ids on a progress future: it clears the selection and selects each id,
     * reporting its share as it finishes. After all are done it stores them as mSelectedFiles on
     * the main thread. Any earlier progress indicator is dismissed, and the new one appears after
     * 500 ms and can't be cancelled.
     */
    protected ListenableFuture setSelectedFiles(final Collection<Id> ids) {
        ListenableProgressFuture<Float, Object> future = GCD.submit("setSelectedFiles", new ProgressCallable<Float, Object>() {
            @Override
            public Object call() throws Exception {
                List<Task<std.Result<None, Err>>> allSelectTasks = new ArrayList<>();
                // A finished task is always included, so withAll has at least one task even when
                // ids is empty.
                allSelectTasks.add(Task.create(std.Result.none()));

                final AtomicInteger counter = new AtomicInteger(0);
                mFilePicker.getSelection().deselectAll();
                final float allSubmitsCount = ids.size();
                for (Id id : ids) {
                    // Ids of the hr data source are swapped for the local id before selecting.
                    if(id.getDataSourceId().equals("hr")) {
                        // select the local id instead of the hash resource id
                        id = DataSourceHashResources.getLocalId(id);
                    }
                    Task<Result<None, Err>> taskSelect = mFilePicker.getSelection().select(id)
                            .whenDone(Exec.inMain(), result -> {
                                // With four ids, progress goes 0.25, 0.5, 0.75, 1.0 as each select
                                // finishes on the main thread.
                                publishProgress(counter.incrementAndGet() / allSubmitsCount);
                                return Result.none();
                            });
                    allSelectTasks.add(taskSelect);
                }

                Task.withAll(Exec.inBackground(), objects -> Result.none(), allSelectTasks.toArray(new Task<?>[allSelectTasks.size()]))
                        .whenDone(Exec.inMain(), objectsResult -> {
                            // Stores the ids as passed, not the swapped local ids, as a sorted
                            // TreeSet and refreshes the bottom bar.
                            updateUI(mSelectedFiles = new TreeSet<Id>(ids));
                            return Result.none();
                        })
                        .await();
                return null;
            }
        });

        ((UIController) mController).getFutureManager().dismiss();
        ((UIController) mController).getFutureManager().prepare(future).setCancelable(false).setProgressDelay(500).attach();

        return future;
    }

    public IFilePicker getFilepicker() {
        return mFilePicker;
    }

    /**
     * Subclasses return false to keep the bar, with a zero count, visible when nothing is
     * selected.
     */
    protected boolean hideBottomBarOnZeroItems() {
        return true;
    }

    /**
     * Makes the selection and the baseline the project's current print ids and forces the move
     * forward. Both sets are then equal, so the diff in updateProject adds and removes nothing.
     */
    public void onAlienRestoreHistory() {
        PrintsEditor editor = mWorkingProject.getAbstraction(PrintsEditor.class).get();

        Set<Id> ids = editor.groupById().keySet();

        mFilesAlreadyInWorkingProject = mSelectedFiles = ids;
        goToNextState(true);
    }

    /**
     * Does nothing when no working project exists, because getImagePreviews then yields null.
     */
    public void makePreview(DataSourcePool dataSourcePool, Id sourceId) {
        ImagePreviews ip = getImagePreviews();
        if (ip == null) {
            return;
        }
        ip.queuePreviewUpdate(dataSourcePool, sourceId);
    }

    public void removePreview(Id sourceId) {
        ImagePreviews ip = getImagePreviews();
        if (ip == null) {
            return;
        }
        ip.queuePreviewRemoval(sourceId);
    }

    /**
     * Synchronized so concurrent callers create at most one instance, stored under "previews" in
     * the project data; null is returned while mWorkingProject is null.
     */
    private synchronized ImagePreviews getImagePreviews() {
        if (mImagePreviews != null) {
            return mImagePreviews;
        }
        if (mWorkingProject != null) {
            mImagePreviews = ImagePreviews.create(mWorkingProject.getData(), Path.create("previews"));
        }
        return mImagePreviews;
    }

}
