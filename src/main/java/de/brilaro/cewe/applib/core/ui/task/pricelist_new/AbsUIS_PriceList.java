/*
 * A screen that leads the user through a price list as a chain of drill-down views: category,
 * format or type, paper, cover or size, then the price list itself. A shared PriceListState
 * records the step on show and the chosen category. switchToNextSubView moves it forward and skips
 * any step whose view creator returns null, and switchToPreviousSubView moves it back the same
 * way. The back button first tries to step back and leaves the screen only when no earlier step
 * remains. A preselected article category, or a single category, skips the category choice at
 * startup.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.views.ViewContainerFragmentLike;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbsUIS_PriceList<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> {

    /**
     * Builds the view for each step, and that step's title, from the current state.
     */
    private ViewCreatorPricelist mViewCreator;

    /**
     * Strings the view creator needs: product names, formatted prices and string resources; the
     * constructor uses StringProviderPriceList as the implementation.
     */
    public interface IStringProviderPriceList {
        String getStringForProductCEWE(PriceListCategories category);

        String getStringForProductCEWE(ArticleCategory category);

        String getPriceString(int articleId, boolean appendNoteStar);

        String getPriceString(ArticleCategory... articleCategory);

        String getStringResource(int resourceId);
    }

    /**
     * Unfiltered list as passed in; it is filtered again each time the category view is built.
     */
    private List<PriceListCategories> mCategories;
    private StringProviderPriceList mStringProvider;
    /**
     * Mutable step tracker shared by the forward and backward switches and by the category
     * callbacks; each switch reads the current step before writing the next one.
     */
    private PriceListState mCurrentState;
    private ArticleProvider mArticleProvider;

    /**
     * Read at startup and again on back navigation, to decide whether the category view is
     * skipped.
     */
    private ArticleCategory mPreselectedCategory;

    /**
     * Set only by the constructor that takes a project; otherwise it stays null.
     */
    private CWProject mProject;

    /**
     * Holds the category list as its main view and stacks the sub views; measuring and layout are
     * handed to it.
     */
    private ViewContainerFragmentLike mMainLayout;

    /**
     * Called from this class's constructor, before a subclass's own field initializers run, and
     * again for each category during filtering.
     */
    protected abstract IPriceListSpecifics getPriceListSpecifics();

    /**
     * mProject is assigned only after the other constructor has finished, so it is still null
     * during that setup, including any auto-forward.
     */
    public AbsUIS_PriceList(UICtrl controller, String origin, List<PriceListCategories> categories, ArticleCategory preselectedCategory, CWProject cwProject, View...fromBottomViews) throws SwitchingException {
        this(controller, origin, categories, preselectedCategory, fromBottomViews);
        mProject = cwProject;
    }

    /**
     * The order of steps matters: mCurrentState, mViewCreator and mArticleProvider must exist
     * before the category view and the auto-forward use them.
     */
    public AbsUIS_PriceList(UICtrl controller, String origin, List<PriceListCategories> categories, ArticleCategory preselectedCategory, View...fromBottomViews) throws SwitchingException {
        super(controller, origin, fromBottomViews);

        mPreselectedCategory = preselectedCategory;

        // Change backgroundcolor of main view
        setBackgroundColor(Color.WHITE, false);

        // configure the actionbar
        configureActionBar(R.string.nav_prices);

        // create currentstate
        mCurrentState = new PriceListState();

        // create string provider and view creator
        mStringProvider = new StringProviderPriceList(controller);
        ArticleProvider articleProvider = controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
        mViewCreator = new ViewCreatorPricelist(controller, mStringProvider, articleProvider, getPriceListSpecifics());

        // store categories
        mCategories = categories;
        // Must be set before removeUnsupportedCategories runs below, because that filter asks it
        // for the articles in each category.
        mArticleProvider = controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();

        // create top-level category view with the supported categories
        List<PriceListCategories> adjustedCategories = removeUnsupportedCategories(mCategories);
        // The callback stores the chosen category and sets the state to CATEGORIES, so
        // switchToNextSubView starts at the format-or-type step.
        ListView categorylist = mViewCreator.createCategoryView(adjustedCategories, categories1 -> {
            // on categories selection
            mCurrentState.setCurrentState(PriceListState.CurrentState.CATEGORIES);
            mCurrentState.setPriceListCategory(categories1);
            switchToNextSubView();
        });

        mMainLayout = new ViewContainerFragmentLike(getContext(), controller);
        mMainLayout.addMainView(categorylist);

        // getCategoryToSelect searches every PriceListCategories value, not only mCategories, and
        // the single-category check counts the unfiltered list.
        PriceListCategories selected = getCategoryToSelect(mPreselectedCategory);
        if (selected == null && mCategories.size() == 1) {
            // do autoselect
            selected = mCategories.get(0);
        }
        if (selected != null) {
            // just an auto forward
            mCurrentState.setCurrentState(PriceListState.CurrentState.CATEGORIES);
            mCurrentState.setPriceListCategory(selected);
            switchToNextSubView();
            // Checks the selected category's row in the filtered list, so the category list shows
            // which category is open.
            categorylist.setItemChecked(adjustedCategories.indexOf(selected), true);
        }

        // add main container below all other views
        addView(mMainLayout);
    }

    /**
     * Hook read by configureActionBar while the constructor runs; returning false leaves out the
     * close action.
     */
    protected boolean isCloseButtonVisible() {
        return true;
    }

    @Override
    protected boolean releasePriorStateChange(Runnable leaveContextRunnable) {
        return false;
    }

    /**
     * Hook that maps a step title before it reaches the action bar; the default passes it through
     * unchanged, and a null result leaves the action bar untouched.
     */
    protected String getTitleResId(String title) {
        return title;
    }

    /**
     * Configure the actionbar
     *
     * @param stringResource Id of the string resource used as title
     */
    private void configureActionBar(int stringResource) {
        configureActionBar(getRString(stringResource));
    }

    private void configureActionBar(String stringResource) {
        // For example, a step for which the view creator gives no title changes nothing in the
        // action bar.
        if (stringResource == null) {
            return;
        }
        UIController.CWActionbarConfigurator actionbarConfigurator = getActionbarConfigurator();
        Log.w(getClass(), "Setting ActionBarCustomViewTitle from AbsUISPriceList(controller)! (Title: " + stringResource + ")");
        // The up action goes through dispatchBackButtonClick and steps back one view, the same as
        // the hardware back button; close leaves directly through goBackUpAction.
        actionbarConfigurator.setHierarchyUpAction(stringResource, item -> dispatchBackButtonClick());

        if(isCloseButtonVisible()){
            actionbarConfigurator.showClose((item) -> goBackUpAction());
        }

        actionbarConfigurator.setRespectInLayout(true);
        actionbarConfigurator.apply();
    }

    /**
     * Determines the PricelistCategory that preselected ArticleCategory belongs to
     *
     * @param preselectedCategory
     * @return category to use as preselection or <code>null</code> if preselection is not possible
     */
    private PriceListCategories getCategoryToSelect(ArticleCategory preselectedCategory) {
        // Takes the first match in enum declaration order, so an article category listed under
        // several price list categories resolves to the earliest of them.
        PriceListCategories categoryToSelect = null;
        for (PriceListCategories category : PriceListCategories.values()) {
            List<ArticleCategory> articleCategories = Arrays.toList(category.getArticleCategories());
            if (articleCategories.contains(preselectedCategory)) {
                categoryToSelect = category;
                break;
            }
        }
        return categoryToSelect;
    }

    /**
     * Moves the state one step forward and builds that step's view; when the creator returns null,
     * the switch falls through to the following step. Views are built inside asyncViewInit, and
     * adding the view and setting the title are posted to the main thread.
     */
    private void switchToNextSubView() {
        // A new flag for each call, shared by the callbacks of the view built here, so repeated
        // taps on one view advance only once.
        final AtomicBoolean handled = new AtomicBoolean(false);
        final UIStates.UIDirection direction = UIStates.UIDirection.Forward;

        UIController.asyncViewInit(() -> {
            // Example: in state CATEGORIES, the format creator returns null and the paper creator
            // returns a view, so the state ends at PAPER and the paper view slides in.
            switch (mCurrentState.getCurrentState()) {
                case CATEGORIES: {
                    // next view is format or type view
                    mCurrentState.setCurrentState(PriceListState.CurrentState.FORMAT_OR_TYPE);
                    View subView = mViewCreator.createFormatOrTypeView(mCurrentState, item -> {
                        if (!handled.compareAndSet(false, true)) {
                            return;
                        }
                        switchToNextSubView();
                    });
                    if (subView != null) {
                        main.run(() -> {
                            mMainLayout.addSubView(subView, direction);
                            configureActionBar(getTitleResId(mViewCreator.getTitleForState(mCurrentState)));
                        });
                        // Returning here stops the fall-through once a view has been shown.
                        return;
                    }
                    // no view available => Fall through
                }
                case FORMAT_OR_TYPE: {
                    // next view is paper view
                    mCurrentState.setCurrentState(PriceListState.CurrentState.PAPER);
                    View subView = mViewCreator.createPaperView(mCurrentState, item -> {
                        if (!handled.compareAndSet(false, true)) {
                            return;
                        }
                        switchToNextSubView();
                    });
                    if (subView != null) {
                        main.run(() -> {
                            mMainLayout.addSubView(subView, direction);
                            configureActionBar(getTitleResId(mViewCreator.getTitleForState(mCurrentState)));
                        });
                        return;
                    }
                    // no view available => Fall through
                }
                case PAPER: {
                    // next view is cover or size view
                    mCurrentState.setCurrentState(PriceListState.CurrentState.COVER_OR_SIZE);
                    View subView = mViewCreator.createCoverOrSizeView(mCurrentState, item -> {
                        if (!handled.compareAndSet(false, true)) {
                            return;
                        }
                        switchToNextSubView();
                    });
                    if (subView != null) {
                        main.run(() -> {
                            mMainLayout.addSubView(subView, direction);
                            configureActionBar(getTitleResId(mViewCreator.getTitleForState(mCurrentState)));
                        });
                        return;
                    }
                    // no view available => Fall through
                }
                // The price list callback also goes through the guard, but advancing from
                // PRICELIST adds no view.
                case COVER_OR_SIZE: {
                    // next view is pricelist view
                    mCurrentState.setCurrentState(PriceListState.CurrentState.PRICELIST);
                    View subView = mViewCreator.createPriceListView(mCurrentState, articleId -> {
                        if (!handled.compareAndSet(false, true)) {
                            return;
                        }
                        switchToNextSubView();
                    });
                    if (subView != null) {
                        main.run(() -> {
                            mMainLayout.addSubView(subView, direction);
                            configureActionBar(getTitleResId(mViewCreator.getTitleForState(mCurrentState)));
                        });
                        return;
                    }
                    // With no price list view, the state stays PRICELIST and nothing is added.
                    break;
                }
                case PRICELIST:
                    // there is no next view de factum
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * depending on device configuration climbs up to parents
     *
     * @return true if successfully moved else false
     */
    private boolean switchToPreviousSubView() {
        final UIStates.UIDirection direction = UIStates.UIDirection.Backward;

        // depending on the current state: go back by setting a preliminary state and getting the view
        switch (mCurrentState.getCurrentState()) {
            // Example: at PRICELIST with no cover view and a paper view, the state becomes PAPER
            // and the paper view slides back in.
            case PRICELIST:
                mCurrentState.setCurrentState(PriceListState.CurrentState.COVER_OR_SIZE);
                View cover = mViewCreator.createCoverOrSizeView(mCurrentState, item -> switchToNextSubView());
                if (cover != null) {
                    mMainLayout.addSubView(cover, direction);
                    configureActionBar(getTitleResId(mViewCreator.getTitleForState(mCurrentState)));
                    return true;
                } else {
                    // continuing with paper => Fall through
                }
            case COVER_OR_SIZE:
                mCurrentState.setCurrentState(PriceListState.CurrentState.PAPER);
                View paper = mViewCreator.createPaperView(mCurrentState, item -> switchToNextSubView());
                if (paper != null) {
                    mMainLayout.addSubView(paper, direction);
                    configureActionBar(getTitleResId(mViewCreator.getTitleForState(mCurrentState)));
                    return true;
                } else {
                    // continuing with formatOrType => Fall through
                }
            case PAPER:
                mCurrentState.setCurrentState(PriceListState.CurrentState.FORMAT_OR_TYPE);
                View typeOrFormat = mViewCreator.createFormatOrTypeView(mCurrentState, item -> switchToNextSubView());
                if (typeOrFormat != null) {
                    mMainLayout.addSubView(typeOrFormat, direction);
                    configureActionBar(getTitleResId(mViewCreator.getTitleForState(mCurrentState)));
                    return true;
                } else {
                    // continuing with Categories => Fall through
                }
            // When the category view is skipped, the state is left at the step set above and false
            // tells the caller to leave the screen.
            case FORMAT_OR_TYPE:
            /*
             * Categories are not shown (a) in the tablet scenario (since they are shown in splitview)
             * or (b) with a preselected category (see getCategoryToSelect())
             */
                if (!(mMainLayout.isTabletView() || getCategoryToSelect(mPreselectedCategory) != null)) {
                    mCurrentState.setCurrentState(PriceListState.CurrentState.CATEGORIES);
                    List<PriceListCategories> adjustedCategories = removeUnsupportedCategories(mCategories);
                    // No state set here: it is already CATEGORIES, so the next switch starts at
                    // format or type.
                    View categories = mViewCreator.createCategoryView(adjustedCategories, categories1 -> {
                        mCurrentState.setPriceListCategory(categories1);
                        switchToNextSubView();
                    });
                    mMainLayout.addSubView(categories, direction);
                    configureActionBar(getTitleResId(mViewCreator.getTitleForState(mCurrentState)));
                    return true;
                } else {
                    // there is no previous view de factum => Fall through
                }
            case CATEGORIES:
            default:
                return false;
        }
    }

    /**
     * Keeps, in input order, each category that has a view creator and at least one article in any
     * of its article categories; empty input gives an empty list.
     */
    private List<PriceListCategories> removeUnsupportedCategories(List<PriceListCategories> categories) {
        ArrayList<PriceListCategories> result = new ArrayList<>();
        for (PriceListCategories category : categories) {
            if (getPriceListSpecifics().isViewCreatorAvailable(category)) {
                for (ArticleCategory articleCategory : category.getArticleCategories()) {
                    if (mArticleProvider.getArticles(articleCategory).size() > 0) {
                        result.add(category);
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Always reports the press as consumed; when no earlier step exists, the screen is left
        // through goBackUpAction.
        boolean handled = switchToPreviousSubView();
        if (!handled) {
            goBackUpAction();
        }
        return true;
    }


    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The whole area given to this view is passed on to the main container.
        mMainLayout.layout(l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMainLayout.measure(widthMeasureSpec, heightMeasureSpec);
    }

    public CWProject getProject() {
        return mProject;
    }

}
