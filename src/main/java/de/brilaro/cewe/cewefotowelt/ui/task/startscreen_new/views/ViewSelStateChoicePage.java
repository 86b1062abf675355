package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.views.IActionBarConfigurable;
import de.brilaro.cewe.applib.core.ui.views.StartscreenTilesRow;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.applib.core.utils.VisibilityChecker;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.scrollstuff.SnapLines;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import std.annotations.NotInMain;

/**
 * This view wraps the {@link ViewChoicePageLayout} and supplies it with addable tile Views.
 * The {@link ISelectionState} passed on construction is used as data provider.
 */
public class ViewSelStateChoicePage extends AbsViewSelState<ISelectionState> implements
        IActionBarConfigurable
{

    private ViewChoicePageLayout mContent;
    private List<ISelectionState> mStates;

    /** Signaled as soon as this page has become visible for the first time */
    private SimpleCondition mVisible = new SimpleCondition();

    /** This group must be used for all threads accessing the content view */
    protected ThreadGroup         mThreads   = new ThreadGroup(Thread.currentThread()
                                                                     .getThreadGroup(),
                                                               "ViewSelStateChoicePage");

    /** Contains all tile views previously added to the content */
    protected List<View>          mAddedTiles;

    /**
     * holds any thread spawned for setting the view content. This thread is not protected but
     * access must persist sequentially by nature
     */
    Thread               mInitThread;

    // TODO: replace with staggered grid view, once it works
    protected StartscreenTilesRow mLastRow   = null;

    public ViewSelStateChoicePage(ViewContext context, ISelectionState state) {
        super(context, state);
        mAddedTiles = new ArrayList<>();
        init();
    }

    /**
     * Initializes the layout and starts an async task for lazy loading the content
     */
    private void init() {
        // skip everything, if the thread group has been destroyed
        // it is most likely, that this thread has been interrupted in the meantime so
        // proceeding will most likely cause exceptions
        if (mThreads.isDestroyed()) {
            return;
        }

        // the UI layout thread must run with high priority
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        mContent = new ViewChoicePageLayout(getContext());

        setBackground(getContext().getResources()
                                  .getDrawable(R.drawable.default_structured_background));
        addView(mContent);

        // The previous init thread is kept so the new one can kill it before loading. setup()
        // calls init() again, and two loaders must not fill the same content at once.
        final Thread last = mInitThread;
        mInitThread = Forked.forkInto(mThreads, () -> {
            try {
                Interrupt.killThread(last);

                // let subclasses add their decoration views
                this.addDecorViews();

                // try to restore last (persisted) scroll state
                final int lastScrollY = UtilStartscreenNew
                        .loadLastStartScreenScrollPos(getContext(),
                                                      getClass().getSimpleName() + getState()
                                                                                           .getClass()
                                                                                           .getSimpleName() + getState()
                                                                                                                      .getPageTitle(
                                                                                                                              getViewContext()));

                // if we must be at an offset, hide it. Otherwise the user will see a "glitch" on init
                if (lastScrollY != 0)
                    main.run(() -> setVisibility(View.INVISIBLE));

                // the UI layout thread must run with high priority
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                // criteria for a background header view:
                final View teaserView = initTeaserView(mContent);
                final boolean hasTeaser = teaserView != null;

                if (hasTeaser) {
                    // wait for synchronous initialization first
                    mContent.isLoaded();

                    // wait for any auxiliary Threads
                    if (teaserView instanceof IAsyncLoader) {
                        ((IAsyncLoader) teaserView).isLoaded();
                    }

                    // The teaser is attached on the main thread only after both the content layout
                    // and the teaser itself report loaded.
                    post(() -> {
                        mContent.addViewToContent(teaserView,
                                                  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                             ViewGroup.LayoutParams.MATCH_PARENT));
                        requestLayout();
                    });
                }

                // The loader blocks here until mChecker signals mVisible. A page whose checker
                // never signals never creates its tiles.
                mVisible.await();

                // some views may depend on display measurements, so the wait for the view
                // attachment is mandatory with this variant
                final List<View> addedViews = initTileViewsOnContent();

                // this may execute on the UIThread if needed
                final View footerView = UIController
                        .syncViewInit(ViewSelStateChoicePage.this::initFooterView);

                // The footer takes the same tile path, so in landscape it continues the row
                // pairing after the last tile.
                if (footerView != null) {
                    addTileViewsToContent(footerView);
                }

                final DisclaimerConfig disclaimerConfig = getDisclaimerConfig();

                main.run(() -> {
                    // set a minimum height, if we have a teaser view. Otherwise, if the content does not exceed
                    // this view, the content background will spread so far as necessary.  If we have not teaser,
                    // the view will wrap its contents anyway, so resizing does not make sense at all
                    if (teaserView != null && addedViews.size() > 0) {
                        // Example: a teaser measured at 600 px gives a minimum content height of
                        // 1200 px, leaving room to scroll past the teaser.
                        mContent.setMinimumHeight(teaserView.getMeasuredHeight() * 2);
                    }

                    // add a disclaimer view as a sticky component, if any
                    mContent.setDisclaimerConfig(disclaimerConfig, teaserView != null);
                });

                // Layout and the restored scroll position are applied only after every
                // asynchronously loading tile reports completion. Otherwise lastScrollY could
                // point into content that has no final height yet.
                for (View v : addedViews) {
                    if (v instanceof IAsyncLoader) {
                        // wait for any auxiliary Threads
                        ((IAsyncLoader) v).isLoaded();
                    }
                }

                // post loading tasks
                main.run(() -> {
                    requestLayout();
                    invalidate();

                    // the nested post lets the pending layout and draw pass run first,
                    // before the scroll position gets changed
                    main.run(() -> {

                        // we're now sure, that the content is ready to be used for algorithms taking account
                        // of its dimensions and actual position. However, to prevent artifacts, only make the entire
                        // view visible, when its last scroll position is set up
                        mContent.scrollToPosition(0, lastScrollY, false);
                        setVisibility(View.VISIBLE);

                        // if we had an offset before, there are chances that weren't even visible before an animation was triggered.
                        if (lastScrollY != 0) {
                            UtilAnimation.animateAppearance(this);
                        }

                        DisplayMetrics dm = new DisplayMetrics();
                        WindowManager wm = (WindowManager) getContext()
                                .getSystemService(Context.WINDOW_SERVICE);
                        wm.getDefaultDisplay().getMetrics(dm);

                        // set snap lines if we have a teaser view
                        if (teaserView != null) {
                            // The snap lines are computed from mContent.getMeasuredHeight(), so
                            // they are installed only after the layout pass requested above.
                            main.run(() -> mContent.setSnapLines(
                                    new SnapLines.SnapLineProvider() {

                                        private final int divider      = 8;
                                        // With divider 8 the two thresholds are one eighth and
                                        // seven eighths of the content height, for example 100 and
                                        // 700 for 800 px.
                                        private final int otherDivider = divider - 1;

                                        @Override
                                        public int getNearestSnapLinePosition(int position,
                                                                              int vel) {
                                            // Example with a content height of 800 px: for
                                            // positive velocity, positions below 100 snap to 0 and
                                            // the rest snap to 800. For other velocities,
                                            // positions below 700 snap to 0 and the rest snap to
                                            // 800.
                                            if (vel > 0) {
                                                if (position < mContent
                                                        .getMeasuredHeight() / divider)
                                                    return 0;
                                                return mContent.getMeasuredHeight();
                                            } else {
                                                if (position < (mContent
                                                        .getMeasuredHeight() * otherDivider) / divider)
                                                    return 0;
                                                return mContent.getMeasuredHeight();
                                            }
                                        }

                                        @Override
                                        public void getNearestSnapLineGravity(int position,
                                                                              int vel, int[] xy) {
                                            xy[0] = xy[1] = dm.heightPixels * divider;
                                        }

                                        @Override
                                        public void getNearestSnapLineRanges(int position,
                                                                             int vel, int[] xy) {
                                            // The ranges mirror those thresholds. For 800 px and
                                            // positive velocity they are 100/100 below the first
                                            // eighth, else 700/0. For other velocities they are
                                            // 700/700 below seven eighths, else 100/0.
                                            if (vel > 0) {
                                                if (position < mContent.getMeasuredHeight() / divider) {
                                                    xy[0] = xy[1] = mContent.getMeasuredHeight() / divider;
                                                } else {
                                                    xy[0] =
                                                            (mContent.getMeasuredHeight() * otherDivider) / divider;
                                                    xy[1] = 0;

                                                }
                                            } else {
                                                if (position < (mContent
                                                        .getMeasuredHeight() * otherDivider) / divider) {
                                                    xy[0] = xy[1] =
                                                            (mContent.getMeasuredHeight() * otherDivider) / divider;
                                                } else {

                                                    xy[0] = mContent.getMeasuredHeight() / divider;
                                                    xy[1] = 0;
                                                }
                                            }
                                        }
                                    }));
                        }
                    });
                });
            } catch (InterruptedException | ExecutionException e) {
                // nothing to do
            }
        });
    }

    /**
     * Returns a new set of layout params representing a tile view. All tiles get horizontal and
     * bottom margins, tiles of the first row additionally get a top margin.
     *
     * @param isFirstRow whether these layout params must be parameterized for the tiles in the first
     *                   row or not
     * @return a new set for layout params which can be safely used for every newly created tile view
     */
    protected ViewGroup.MarginLayoutParams getTileLayoutParams(boolean isFirstRow) {
        ViewGroup.MarginLayoutParams p = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = p.rightMargin = getResources()
                .getDimensionPixelSize(R.dimen.tile_marginHorizontal);
        p.bottomMargin = getResources().getDimensionPixelSize(R.dimen.tile_marginBottom);
        if (isFirstRow) {
            p.topMargin = getResources().getDimensionPixelSize(R.dimen.tile_firstRow_marginTop);
        }
        return p;
    }

    /**
     * Add tile views to the content, which can be scrolled vertically. In landscape mode two
     * tiles share one row.
     *
     * @param views the views to be added to the content
     */
    protected void addTileViewsToContent(View... views) throws InterruptedException {
        addTileViewsToContent(
                UtilOrientation.isDeviceInLandscapeMode(UIController.getInstance(getContext())),
                views);
    }

    /**
     * Add the given views to the content, which can be scrolled vertically.
     *
     * @param landscape whether two tiles are put into one row
     * @param views     the views to be added to the content
     */
    @NotInMain
    protected void addTileViewsToContent(boolean landscape, View... views)
            throws InterruptedException {
        final ViewChoicePageLayout content = getContent();

        // Row objects and layout params are built on this worker thread. Only changes to the
        // attached hierarchy are deferred to the main thread.
        List<Runnable> uiStuff = new ArrayList<>(64);
        for (View v : views) {
            if (landscape) {
                // In landscape two tiles share a row, so both of the first two tiles get the
                // first-row top margin. An even count opens a new row with the tile on its left
                // side. Example: tiles 0 and 1 form row one, and tile 2 opens row two.
                ViewGroup.LayoutParams lp = getTileLayoutParams(mAddedTiles.size() < 2);
                if (mAddedTiles.size() % 2 == 0) {
                    mLastRow = new StartscreenTilesRow(getContext());
                    mLastRow.setLeftSide(v, lp);
                    final View lastRow = mLastRow;
                    uiStuff.add(() -> content.addViewToContent(lastRow,
                                                               new ViewGroup.LayoutParams(
                                                                       ViewGroup.LayoutParams.MATCH_PARENT,
                                                                       ViewGroup.LayoutParams.WRAP_CONTENT)));
                } else {
                    // The row is copied into a local now because the next even tile replaces
                    // mLastRow before the collected runnables run on the main thread.
                    final StartscreenTilesRow lastRow = mLastRow;
                    uiStuff.add(() -> lastRow.setRightSide(v, lp));
                }
            } else {
                // In portrait each tile is its own row, so only the very first tile ever added
                // gets the top margin.
                ViewGroup.LayoutParams lp = getTileLayoutParams(mAddedTiles.isEmpty());
                uiStuff.add(() -> {
                    content.addViewToContent(v, lp);
                    UtilAnimation.animateAppearance(v);
                });
            }

            // mAddedTiles is updated on this thread right away. Later views in this call, and
            // later calls such as the footer, see the count used for row pairing and margins.
            mAddedTiles.add(v);
        }

        // apply all collected changes in order on the main thread
        main.run(() -> {
            for (Runnable r : uiStuff) {
                r.run();
            }
        });
    }

    /**
     * Returns a list containing all views added to the content by calling
     * {@link #initTileView(ISelectionState)} for each of {@link #getStates()}
     *
     * @return a list of tile views added to the content
     */
    @NotInMain
    protected List<View> initTileViewsOnContent() throws InterruptedException, ExecutionException {

        // view initialization is rather costly so lets skip ui painting
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        // The loader thread keeps this minimum priority for the rest of init(), including the
        // waits that follow.
        final List<View> added = new ArrayList<>();
        for (ISelectionState state : getStates()) {
            final View view = initTileView(state);
            // The state is stored as the tag so onApplyState() can find and focus the tile for the
            // current state.
            view.setTag(state);
            added.add(view);
        }

        final View[] addArray = new View[added.size()];
        addTileViewsToContent(added.toArray(addArray));
        return added;
    }

    /**
     * Initializes the footer view for this page. Default implementation returns {@link
     * ISelectionState#createFooter(ViewContext)} of the current state.
     * <p/>
     * This method could be called on any thread.
     *
     * @return a new footer view or null
     */
    protected View initFooterView() {
        return getState().createFooter(getViewContext());
    }

    /**
     * Creates a configuration for a sticky disclaimer view to be added under the caption as an
     * overlay. Default implementation returns {@link ISelectionState#getDisclaimerConfig(ViewContext)} of the
     * current state with the current {@link #getViewContext()}
     */
    protected DisclaimerConfig getDisclaimerConfig() {
        return getState().getDisclaimerConfig(getViewContext());
    }

    /**
     * Creates a new view to be displayed above tile views. Calls {@link
     * ISelectionState#createTeaser(ViewContext, IParentScrollController)} of the current state
     *
     * @param cController is an controller to register scrolling views (RecyclerViews) to
     * @return a new teaser view or nothing
     */
    protected View initTeaserView(IParentScrollController cController) {
        return getState().createTeaser(getViewContext(), cController);
    }

    /**
     * Creates a new tile view.
     *
     * @param state the state to be translated to the tile view
     * @return a new tile view representing the given state
     */
    protected View initTileView(ISelectionState state) {
        return state.createTileView(getViewContext(), () -> saveScrollPos());
    }

    /**
     * Saves the current scroll position of the content
     */
    public void saveScrollPos() {
        saveScrollPos(mContent.getContentScrollY());
    }

    protected void saveScrollPos(int pos) {
        // This key must stay identical to the one built in init() for loading, or a saved position
        // is never found again. Pages of the same class and state type differ only by their page
        // title.
        UtilStartscreenNew.saveLastStartScreenScrollPos(getContext(), getClass().getSimpleName() +
                getState().getClass().getSimpleName() + getState().getPageTitle(getViewContext()),
                                                        pos);
    }

    /**
     * This blocks until mContent finishes its synchronous initialization, so a caller on any
     * thread may wait here.
     */
    public final ViewChoicePageLayout getContent() {
        // wait for synchronous initialization first
        mContent.isLoaded();
        return mContent;
    }

    @Override
    protected void onApplyState() {
        super.onApplyState();
        // This looks up the tile tagged with the current state in initTileViewsOnContent().
        // Nothing is focused when the state has no tile.
        final View found = mContent.findViewWithTag(getState());
        if (found != null) {
            found.requestFocus();
        }
    }

    public final List<ISelectionState> getStates() {
        // The choices are loaded once and cached. initStates() is not consulted again for this
        // instance.
        if (mStates == null) {
            mStates = initStates();
        }
        return mStates;
    }

    protected List<ISelectionState> initStates() {
        return getState().getChoices(getViewContext());
    }

    @Override
    public void setup() {
        removeAllViews();
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The scroll position is saved on every detach, while mContent still holds its current
        // offset.
        saveScrollPos();
        super.onDetachedFromWindow();
        mChecker.onDetachedFromWindow();
        //even brutal random view destruction may happen and the app is in fact destroyed then
        Forked.fork(() -> {
            try {
                Interrupt.killThreadGroup(mThreads);
            } catch (InterruptedException e) {
                //its ok at application close
            }
        });
    }

    @Override
    public boolean onClickBackButton() {
        saveScrollPos(0);
        return super.onClickBackButton();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mChecker.onAttachedToWindow();
    }

    public void addDecorViews() {
        // default implementation is empty
    }

    @Override
    public void enterActionMode() {
        // always enter main mode
        // ViewSelStateChoicePage is a view which will be shown if you hit the
        // logo in actionbar. Hence main mode is appropriate.
        UtilActionbar.setMain(getViewContext(),true);
    }

    @Override
    public void exitActionMode() {
        // default implementation is empty
    }

    public interface ListenerSwitchToNextState {

        public void onSwitchToNextState();
    }

    public void onSelected() {
    }

    /**
     * Checks if this paged view is really visible to the user and
     * signals the visibility as soon as the view is visible for the first time
     */
    VisibilityChecker mChecker = new VisibilityChecker(this) {
        @Override
        protected boolean runVisibilityCheck() {
            // This returns false once mVisible has been signaled, so only the first visibility
            // drives the signal.
            return !mVisible.isSignaled();
        }

        @Override
        protected void onVisibilityChanged(boolean isVisible) {
            if (isVisible) {
                mVisible.signal();
            }
        }
    };

}
