/*
 * Shows a grid of design previews for one article, loaded online or from offline storage, and lets
 * the user pick one, optionally narrowed by filter tabs. The constructor probes connectivity on a
 * background thread and then calls init, which forks a loader into the view's thread group. The
 * online loader falls back to the offline loader, and a failed offline load backs the user out.
 * Each successful load hops to the main thread and calls initView, which rebuilds the whole child
 * hierarchy around a file-list grid whose cells are bound through the design config. Tab clicks,
 * the footer and error-dialog retries re-enter the same loaders, and detaching the view interrupts
 * the loaders forked into that group.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.transition.AutoTransition;
import android.support.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.dialogs.WaitingView;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.filelist.FileList;
import de.brilaro.android.filelistview.IViewFileList;
import de.brilaro.android.filelistview.ViewFileListBuilder;
import de.brilaro.android.filelistview.ViewFileListBuilder.FileListLayoutProperties;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewWorkspace;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;
import de.brilaro.dsError.UtilDSError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTTags;

/**
 * Lets the user choose a design from online or offline previews, optionally filtered by tabs.
 */
public class ViewDesignChooserPB extends FrameLayout {

    public interface OnStyleSelectedListener {
        /**
         * Called when a style in the file list was selected.
         *
         * @param styleId id of the selected style
         */
        void onStyleSelected(String styleId);

    }

    private UIController mController;
    /**
     * The grid built by the latest initView call; it is replaced on every rebuild and stays null
     * until the first load succeeds.
     */
    private IViewFileList mViewFileSelection;

    private DesignChooserPBConfig mDesignChooserConfig;

    /**
     * Stays null when no filter tabs were given. The loaders compare it by identity after their
     * load, so a result is dropped if a tab switch changed it in the meantime.
     */
    private FilterTab mActiveFilter;
    private List<FilterTab> mFilterTabList;
    private LinearLayout mTabLayout;

    private LinearLayout mContentView;
    /**
     * Created on the first initView and kept across rebuilds, so later rebuilds can animate the
     * swap of the grid inside it.
     */
    private FrameLayout mAnimationLayout;
    private int mArticleId;

    /**
     * Computed once in the constructor and passed to the cells' click listeners and to the offline
     * name lookup; initView recomputes its own copy for layout.
     */
    private PreviewOrientation mPreviewOrientation = PreviewOrientation.PORTRAIT;

    private ViewWorkspace.IBackButtonClickListener mBackButtonClickListener;
    private IFeatureDescriptionProvider mFeatureDescriptionProvider;
    private WaitingView mWaitingView;
    /**
     * A child of the creating thread's group, named after the class. Loader threads are forked
     * into it so that onDetachedFromWindow can interrupt them all at once.
     */
    private ThreadGroup mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), this.getClass().getName());
    /**
     * Saved from the grid's scroll offset when a tab is switched, and reapplied after the rebuild
     * so the user keeps roughly the same position.
     */
    private int mLastScrollY = 0;
    /**
     * The outcome of the one connectivity probe in the constructor, reused when a tab switch
     * reloads the list; it is not re-probed.
     */
    private boolean mOnline;

    @SuppressWarnings("unused")
    public ViewDesignChooserPB(UIController controller,
                               int articleId,
                               ViewWorkspace.IBackButtonClickListener backButtonClickListener,
                               DesignChooserPBConfig designChooserConfig) {
        // Passes no filter tabs, no active filter and the default title.
        this(controller,
                articleId,
                backButtonClickListener,
                designChooserConfig,
                null,
                null,
                null);
    }

    @SuppressWarnings("unused")
    public ViewDesignChooserPB(UIController controller,
                               int articleId,
                               ViewWorkspace.IBackButtonClickListener backButtonClickListener,
                               DesignChooserPBConfig designChooserConfig,
                               List<FilterTab> filterTabList,
                               FilterTab activeFilter,
                               Integer titleResId) {
        // The connectivity probe is not skipped on this path.
        this(controller, articleId, backButtonClickListener, designChooserConfig, filterTabList, activeFilter, titleResId, false);
    }

    public ViewDesignChooserPB(final UIController controller,
                               int articleId,
                               final ViewWorkspace.IBackButtonClickListener backButtonClickListener,
                               DesignChooserPBConfig designChooserConfig,
                               List<FilterTab> filterTabList,
                               FilterTab activeFilter,
                               Integer titleResId,
                               boolean skipAvailabilityCheck) {
        super(controller.getContext());
        // Added first so a spinner can be shown while the probe and the first load run, before any
        // grid exists.
        addWaitingView();

        mArticleId = articleId;
        mPreviewOrientation = UtilDesignPreviews.getPreviewOrientation(controller, articleId);
        mFeatureDescriptionProvider = new PhotobookFeatureDescriptionProvider();
        mController = controller;
        mBackButtonClickListener = backButtonClickListener;
        mDesignChooserConfig = designChooserConfig;

        // Callers may pass null to get the default wizard title.
        if (titleResId == null) {
            titleResId = R.string.card_wizard_step_choose_design_title;
        }

        // The action bar's up arrow goes through the same back handling as the hardware button, so
        // an open extra view can consume it first.
        controller.getActionbarConfigurator().setHierarchyUpAction(getContext().getString(titleResId),
                menuItem -> dispatchBackButtonClick());

        // An empty or null tab list leaves both tab fields null, and no tab row is built. A given
        // activeFilter wins; otherwise the first tab is active.
        if (filterTabList != null && filterTabList.size() >= 1) {
            mFilterTabList = filterTabList;
            if (activeFilter != null) {
                mActiveFilter = activeFilter;
            } else {
                mActiveFilter = filterTabList.get(0);
            }
        }
        setBackground(getResources().getDrawable(mDesignChooserConfig.getDrawableIdBackground()));

        // Released on every path out of the probe thread, including an unexpected throwable, which
        // is rethrown after the release.
        final WaitingDialog dialog = new WaitingDialog(getContext(), false, null);
        // The probe runs off the main thread because it performs blocking network I/O.
        Forked.fork(() -> {
            boolean online = false;
            if (!skipAvailabilityCheck) {
                try {
                    // Any HTTP response at all counts as online, since the response code is read
                    // but not checked. Only an IOException, such as a timeout after 5 seconds or
                    // an unreachable host, leaves online false.
                    HttpURLConnection urlc = (HttpURLConnection) URI.create("http://clients3.google.com/generate_204").toURL().openConnection();
                    try {
                        urlc.setConnectTimeout(5000);
                        urlc.setReadTimeout(5000);
                        urlc.getResponseCode();
                    } finally {
                        urlc.disconnect();
                    }
                    online = true;
                } catch (IOException ignored) {
                } catch (Throwable e) {
                    dialog.release();
                    throw e;
                }
            }

            // With skipAvailabilityCheck set, no request is made and the view starts in offline
            // mode.
            dialog.release();
            mOnline = online;
            init(online);
        });

    }

    private void addWaitingView() {
        mWaitingView = new WaitingView(getContext());
        addView(mWaitingView);
    }

    @SuppressWarnings("unused")
    public FilterTab getActiveFilter() {
        return mActiveFilter;
    }

    public void init(boolean online) {
        // Online is tried first without error dialogs. A failed or empty online result falls back
        // to offline with errors shown. Only if offline also fails is the back action dispatched,
        // on the main thread because it changes UI. An interrupt from detaching ends the thread
        // quietly.
        Forked.forkInto(mThreads, () -> {
            try {
                if (!online || !awaitInitOnline(false)) {
                    if (!awaitInitOffline(true)) {
                        main.run(() -> {
                            dispatchBackButtonClick();
                        });
                    }
                }
            } catch (InterruptedException ignored) {
            }
        });
    }

    public void retryInitOnline() {
        // Used by the footer and the error dialog's retry. Unlike init, it shows errors and has no
        // offline fallback, so a failed retry leaves the current grid in place.
        Forked.forkInto(mThreads, () -> {
            try {
                awaitInitOnline(true);
            } catch (InterruptedException ignored) {
            }
        });
    }

    public void showWait() {
        mWaitingView.showWait();
    }

    public void hideWait() {
        mWaitingView.hideWait();
    }

    @NotInMain
    private boolean awaitInitOnline(boolean showErrors) throws InterruptedException {
        // Captured once so the result can be matched against the filter that was active when the
        // request started.
        FilterTab filter = mActiveFilter;
        Result<FileList<DTO>, DSErr> all = UtilDesignPreviews.getOnlineDesignPreviews(mController,
                mArticleId,
                filter != null ? filter.getFilterTagForRequest() : null,
                new UtilDesignPreviews.OnHeavyIOListener() {
                    @Override
                    public void onHeavyIO() {
                        main.run(() -> mWaitingView.showWait());
                    }
                });

        main.run(() -> mWaitingView.hideWait());

        // An Ok result with zero entries counts as failure, which makes init fall back to offline
        // previews. Example: a tag filter that matches nothing online yields count 0, so the call
        // returns false, and no dialog is shown even with showErrors set, because there is no
        // error.
        if (all.isOk() && all.get().getCount() > 0) {
            main.run(() -> {
                // Runs on the main thread; if the user picked another tab while this load ran, the
                // stale list is dropped but true is still returned, so no fallback happens.
                if (filter == mActiveFilter) {
                    initView(all.get(), false);
                }
            });
            return true;
        } else if (showErrors && all.hasErr() && !UtilDSError.isInterrupt(all.getErr())) {
            main.run(() -> showDSErrorDialog(all.getErr()));
        }

        return false;
    }

    @NotInMain
    private boolean awaitInitOffline(boolean showErrors) {
        FilterTab filter = mActiveFilter;
        String tag = filter != null ? filter.getFilterTagForRequest() : null;
        Result<FileList<DTO>, DSErr> result = UtilDesignPreviews.getOfflineDesignPreviews(mController, mArticleId, tag);
        if (result.isOk()) {
            main.run(() -> {
                if (filter == mActiveFilter) {
                    initView(result.get(), true);
                }
            });
            return true;
        } else if (showErrors && !UtilDSError.isInterrupt(result.getErr())) {
            main.run(() -> showDSErrorDialog(result.getErr()));
        }
        return false;
    }

    private void showDSErrorDialog(DSErr dsErr) {
        // ServiceUnavailable errors get the maintenance dialog. Every other error goes to the
        // unmatched branch, whose exception dialog offers a retry that calls retryInitOnline.
        Lang.matchTrace(dsErr,
                Lang.unmatched(e -> {
                    DefaultFutureManager.showExceptionDialog(mController,
                            dsErr,
                            this::retryInitOnline,
                            null,
                            null);
                    return None.NIL;
                }),
                Lang.is(DSErr.class,
                        DSErr.DSErrType.ServiceUnavailable,
                        e -> {
                            main.run(() -> DefaultFutureManager.getDialogForMaintenance(mController, null, dsErr.asException()).show());
                            return None.NIL;
                        }));
    }

    private void initView(FileList<DTO> fileList, boolean showFooter) {
        // On a rebuild, the transition is started before the old grid is removed, so the swap to
        // the new grid is animated.
        if (mAnimationLayout != null) {
            TransitionManager.beginDelayedTransition(mAnimationLayout, new AutoTransition());
            mAnimationLayout.removeAllViews();
        } else {
            mAnimationLayout = new FrameLayout(getContext());
        }
        if (mContentView != null) {
            mContentView.removeAllViews();
        }
        // This also removes the old waiting view, so a fresh one is added right after; showWait
        // and hideWait always act on the current mWaitingView.
        removeAllViews();

        addWaitingView();

        ViewFileListBuilder<DTO> vb = new ViewFileListBuilder<>(getContext(), fileList);
        vb.setViewTypeGridVert();

        fileList.registerListener(() -> {

        });

        // Only image cells get a view, built by the design config with feature descriptions; the
        // other cell kinds return null.
        vb.setViewCreator(new IDataSourceViewGetter.ViewCreator() {
            @Override
            public View createViewImage(Context context) {
                return mDesignChooserConfig.createViewImageWithDesignInfo(context,
                        mFeatureDescriptionProvider);
            }

            @Override
            public View createViewDirectory(Context context, ListeningExecutorService service) {
                return null;
            }

            @Override
            public View createViewLoadingPage(Context context) {
                return null;
            }

            @Override
            public View createViewRegular(Context context) {
                return null;
            }

            @Override
            public View createViewVideo(Context context, ListeningExecutorService service) {
                return null;
            }
        });

        FileListLayoutProperties flp = new FileListLayoutProperties();
        flp.setBackgroundColor(Color.TRANSPARENT);

        PreviewOrientation previewOrientation = UtilDesignPreviews.getPreviewOrientation(mController, mArticleId);
        boolean landscape = UtilOrientation.isDeviceInLandscapeMode(getContext());

        // In landscape, only the horizontal padding is set, and it depends on the preview shape.
        // In portrait, the default padding is used for both axes unless the config overrides one
        // of them. Example: config horizontal 30 and vertical null gives horizontal 30 and
        // vertical equal to the default, and paddingHoriz becomes 30 so the header text lines up
        // with the grid.
        int paddingHoriz;
        if (landscape) {
            paddingHoriz = getHorizontalPaddingForPreviewOrientation(previewOrientation);
            flp.setPaddingLayoutHorizontal(paddingHoriz);
        } else {
            paddingHoriz = UIProperties.dipToPix(50f, 50f, 25f, 15f);
            if (mDesignChooserConfig.getPaddingHorizontal() == null && mDesignChooserConfig.getPaddingVertical() == null) {
                flp.setPaddingLayout(paddingHoriz);
            } else {
                int paddingHorizontalTmp = paddingHoriz;
                int paddingVerticalTmp = paddingHoriz;
                if (mDesignChooserConfig.getPaddingHorizontal() != null) {
                    paddingHorizontalTmp = mDesignChooserConfig.getPaddingHorizontal();
                }
                if (mDesignChooserConfig.getPaddingVertical() != null) {
                    paddingVerticalTmp = mDesignChooserConfig.getPaddingVertical();
                }
                flp.setPaddingLayoutHorizontal(paddingHorizontalTmp);
                flp.setPaddingLayoutVertical(paddingVerticalTmp);
                paddingHoriz = paddingHorizontalTmp;
            }
        }

        // Lets cells scroll into the padding area instead of being clipped at it.
        flp.setClipToPadding(false);
        if (mDesignChooserConfig.getPaddingBetweenChildren() != null) {
            flp.setPaddingBetweenChildren(mDesignChooserConfig.getPaddingBetweenChildren());
        } else {
            flp.setPaddingBetweenChildren((UIProperties.dipToPix(20f)));
        }

        // getAspectRatioForPreviewOrientation throws for any column count other than 1 or 2, so
        // the config must return one of those.
        flp.setDesiredItemCountAndAspectRatio(mDesignChooserConfig.getDesiredColumnCount(),
                getAspectRatioForPreviewOrientation(mDesignChooserConfig.getDesiredColumnCount(),
                        previewOrientation,
                        landscape));

        vb.setFileListLayoutProperties(flp);

        // True only for offline results; the footer's click retries the online load.
        if (showFooter) {
            vb.setFooter(createFooter());
        }


        // The header reuses the grid's horizontal padding so its text sits in the same column as
        // the cells.
        if (mDesignChooserConfig.isShowHeader()) {
            TextView tv = new TextView(getContext());
            tv.setText(R.string.book_style_wizard_subtext);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTextColor(getContext().getResources().getColor(R.color.fg_80));

            int verticalPadding = (int) getContext().getResources().getDimension(R.dimen.defaultPadding);
            tv.setPadding(paddingHoriz, verticalPadding, paddingHoriz, verticalPadding);
            vb.setHeader(tv);
        }

        mViewFileSelection = vb.build();

        // Both creation and reuse bind the click listener and the design info, because a recycled
        // cell still carries the data of its previous item.
        mViewFileSelection.registerListener(new IDataSourceViewGetter.OnViewCreatedListener<View, View, View, ViewImage2, ViewVideo>() {
            @Override
            public void onCreatedViewImage(ViewImage2 viewImage2,
                                           int position,
                                           Optional<DTO> dtoOptional,
                                           boolean selectable) {
                setClickListenerForDownload(viewImage2,
                        dtoOptional,
                        mPreviewOrientation,
                        mController);
                setDesignInfoIconsAndName(viewImage2, dtoOptional);
            }

            @Override
            public void onReusingViewImage(ViewImage2 viewImage2, int position, Optional<DTO> dtoOptional, boolean selectable) {
                setClickListenerForDownload(viewImage2,
                        dtoOptional,
                        mPreviewOrientation,
                        mController);
                setDesignInfoIconsAndName(viewImage2, dtoOptional);
            }

            @Override
            public void onCreatedViewDirectory(View viewDirectory, int position, DTO dto, boolean selectable) {

            }

            @Override
            public void onCreatedViewVideo(ViewVideo viewVideo, int position, DTO dto, boolean selectable) {

            }

            @Override
            public void onCreatedViewRegular(View viewRegular, int position, DTO dto, boolean selectable) {

            }

            @Override
            public void onCreatedViewLoadingPage(View viewLoadingPage, boolean selectable) {

            }
        });

        mContentView = new LinearLayout(getContext());
        mContentView.setOrientation(LinearLayout.VERTICAL);

        // Added to the frame above the new waiting view, with tabs (if any) first and then the
        // grid, so the tabs sit over the list.
        addView(mContentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        if (mFilterTabList != null) {
            addTabLayout();
        }
        mAnimationLayout.addView(mViewFileSelection.getView());
        mContentView.addView(mAnimationLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Added last, so the config's extra view, when there is one, is drawn on top of the
        // content.
        View v = mDesignChooserConfig.createExtraView(mController);
        if (v != null) {
            addView(v);
        }
        // Posted so the scroll is applied after the new grid has been laid out; on the first build
        // mLastScrollY is 0.
        mController.post(new Runnable() {
            @Override
            public void run() {
                mViewFileSelection.scrollTo(0, mLastScrollY);
            }
        });
    }

    private void addTabLayout() {
        mTabLayout = new LinearLayout(getContext());
        mTabLayout.setOrientation(LinearLayout.HORIZONTAL);

        for (FilterTab filterTab : mFilterTabList) {
            EdgeSelectionTextView tabView = new EdgeSelectionTextView(getContext());
            tabView.setText(filterTab.getDescription());
            tabView.setTextColor(filterTab.getTextColor());
            tabView.setBackgroundColor(filterTab.getBackgroundColor());
            // The description doubles as the tag, which the click handler uses to find the tab
            // again, so tabs are matched by text rather than by identity.
            tabView.setTag(filterTab.getDescription());
            tabView.setGravity(Gravity.CENTER);

            // Each tab is as tall as the toolbar and gets an equal share of the controller's
            // width. Example: 3 tabs in a 1080 px wide controller are each 360 px wide.
            int height = mController.getToolBar().getHeight();

            mTabLayout.addView(tabView, new LinearLayout.LayoutParams(mController.getWidth() / mFilterTabList.size(),
                    height));

            tabView.setSelected(filterTab.equals(mActiveFilter));
            tabView.setOnClickListener(view -> {
                for (FilterTab filterTab1 : mFilterTabList) {
                    // Clicking the already active tab does nothing. Otherwise the scroll offset is
                    // saved and the list is reloaded with the new filter, using the online state
                    // found by the first probe.
                    if (filterTab1.getDescription().equals(view.getTag())
                            && !mActiveFilter.equals(filterTab1)) {
                        mActiveFilter = filterTab1;
                        if (mViewFileSelection != null) {
                            mLastScrollY = mViewFileSelection.getView().getScrollY();
                        }
                        init(mOnline);
                    }
                }

            });
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        mContentView.addView(mTabLayout, params);
    }

    @NonNull
    private LinearLayout createFooter() {
        int defaultPadding = UIProperties.GetPadding();

        int horziontalPadding = defaultPadding;

        LinearLayout footer = new LinearLayout(getContext());
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(horziontalPadding, defaultPadding, horziontalPadding, defaultPadding);
        footer.setGravity(Gravity.CENTER);

        // These values replace the padding set a few lines above.
        footer.setPadding(0, UIProperties.dipToPix(50f), 0, UIProperties.dipToPix(50f));
        TextView textView = new TextView(getContext());
        textView.setText(getContext().getString(R.string.assistant_style_more_styles));
        textView.setTextAppearance(getContext(), R.style.TextAppearance_MediumGray);
        textView.setTextColor(getContext().getResources().getColor(R.color.fg_80));
        textView.setGravity(Gravity.CENTER);

        footer.addView(textView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView footerSubtext = new TextView(getContext());
        footerSubtext.setText(R.string.assistant_style_more_styles_subtext);
        footerSubtext.setTextColor(getContext().getResources().getColor(R.color.fg_80));
        footerSubtext.setGravity(Gravity.CENTER);
        footerSubtext.setPadding(0, 0, 0, UIProperties.dipToPix(20f));

        footer.addView(footerSubtext, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.ic_refresh_white_48dp);

        footer.addView(imageView);
        // The whole footer is clickable, not only the refresh icon.
        footer.setOnClickListener(view -> retryInitOnline());
        return footer;
    }

    /**
     * Used only in landscape, where wider padding keeps tall portrait previews from growing too
     * large.
     */
    private int getHorizontalPaddingForPreviewOrientation(PreviewOrientation previewOrientation) {
        switch (previewOrientation) {
            case PORTRAIT:
                return UIProperties.dipToPix(250f, 150f);

            case LANDSCAPE:
                return UIProperties.dipToPix(100f, 70f);

            case SQUARE:
                return UIProperties.dipToPix(150f, 70f);

            default:
                return UIProperties.dipToPix(150f, 50f);
        }
    }

    /**
     * In portrait, 0.2 is added to the base ratio of each known preview shape; the default case
     * returns 1.0 with no correction. Example: 2 columns with portrait previews gives 0.9 on a
     * landscape device and 1.1 on a portrait one.
     */
    private float getAspectRatioForPreviewOrientation(int numberOfColumns, PreviewOrientation previewOrientation, boolean isDeviceInLandscape) {
        switch (numberOfColumns) {

            case 2: {
                float correction = isDeviceInLandscape ? 0 : 0.2f;
                switch (previewOrientation) {
                    case PORTRAIT:
                        return 0.9f + correction;

                    case LANDSCAPE:
                        return 0.65f + correction;

                    case SQUARE:
                        return 0.75f + correction;

                    default:
                        return 1.0f;
                }
            }
            case 1: {
                float correction = isDeviceInLandscape ? 0 : 0.2f;
                switch (previewOrientation) {
                    case PORTRAIT:
                        return 0.75f + correction;

                    case LANDSCAPE:
                        return 0.5f + correction;

                    case SQUARE:
                        return 0.65f + correction;

                    default:
                        return 1.0f;
                }
            }
            default:
                throw new IllegalArgumentException("columnCount not spec'd");
        }

    }

    /**
     * Sets the design info icons from the tags of the DTO and, if the view supports it, the design name.
     */
    private void setDesignInfoIconsAndName(ViewImage2 viewImage2,
                                           Optional<DTO> dtoOptional) {
        // Nothing is set when the cell is a plain image view or the item is absent.
        if (viewImage2 instanceof ViewImageWithDesignInfo && dtoOptional.isPresent()) {
            dtoOptional.get()
                    .get(DTTags.class)
                    .ifOk(tagList -> {
                        // Each flag is set in both directions, so a recycled cell does not keep a
                        // flag from the item it showed before.
                        if (tagList.contains(FeaturesOnlineAssets.MULTICOLOR.getValue())) {
                            ((ViewImageWithDesignInfo) viewImage2).setMulticolor(true);
                        } else {
                            ((ViewImageWithDesignInfo) viewImage2).setMulticolor(false);
                        }
                        if (tagList.contains(FeaturesOnlineAssets.INITIAL_TEXT.getValue())) {
                            ((ViewImageWithDesignInfo) viewImage2).setVariableNumbers(true);
                        } else {
                            ((ViewImageWithDesignInfo) viewImage2).setVariableNumbers(false);
                        }
                        if (tagList.contains(FeaturesOnlineAssets.TEST_STATUS.getValue())) {
                            ((ViewImageWithDesignInfo) viewImage2).setIsTest(true);
                        } else {
                            ((ViewImageWithDesignInfo) viewImage2).setIsTest(false);
                        }
                        return Result.none();
                    });

            // Only cells that can show a name get one.
            if (viewImage2 instanceof ViewImageWithDesignInfoAndName) {
                // Online items carry their display name. Other items are looked up by id in the
                // design metadata for the current preview orientation, and if no metadata is
                // found, the cell's name is left unchanged.
                if (dtoOptional.get().getDataSourceId().equals("onlineassets")) {
                    dtoOptional.get().get(DTDisplayName.class).ifOk(displayname -> {
                        ((ViewImageWithDesignInfoAndName) viewImage2).setName(displayname);
                        return Result.none();
                    });
                } else {
                    DLCManager.DesignStyleMeta designStyleMeta =
                            UtilDesignPreviews.findMetaForId(mController, mPreviewOrientation,
                                    dtoOptional.get().getAbstraction(DTId.class).get().getValue());

                    if (designStyleMeta != null) {
                        ((ViewImageWithDesignInfoAndName) viewImage2).setName(designStyleMeta.getName());
                    }
                }
            }
        }
    }

    private void setClickListenerForDownload(final ViewImage2 mViewImage,
                                             final Optional<DTO> dtoOptional,
                                             final PreviewOrientation previewOrientation,
                                             UIController controller) {
        // All click and download behaviour of a cell is owned by the design config.
        mDesignChooserConfig.setClickListenerForDownload(mViewImage, dtoOptional, previewOrientation, controller);
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean dispatchBackButtonClick() {
        // An open extra view may consume the back press; otherwise the owning listener handles it.
        // The method returns true either way.
        if (mDesignChooserConfig.getExtraView(mController) != null) {
            if (mDesignChooserConfig.onExtraViewBackButtonPress()) {
                return true;
            }
        }
        mBackButtonClickListener.onBackButtonClick();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Interrupts the loader threads forked through init and retryInitOnline. Their
        // InterruptedException is swallowed, and interrupt errors are kept out of the error
        // dialogs.
        mThreads.interrupt();
    }

}
