/*
 * Builds the UI state in which the customer picks a card design of one category for one article.
 * The constructor checks that the article exists, adds a ViewDesignChooser as its content and sets
 * the action bar's up action, titled with the category id, to go back. It then fetches the
 * category's designs for the article's type on a background thread and hands them to the view on
 * the main thread. The second constructor rebuilds the state from the bundle that
 * onSaveInstanceState fills, so the "category" and "articleId" keys must match in both places.
 * Measuring and layout are passed to the content view.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser;

import android.os.Bundle;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.UtilCard;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;

import java.util.List;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

/**
 * Lets the customer choose the design of a new card of the article among the designs of the
 * category that the design element server lists ({@link ViewDesignChooser}).
 */
public class UIS_DesignChooser<UICtrl extends UIController<?>> extends AbsUIS<UICtrl, WDYActivity> {
    /**
     * Starts empty; setDesigns fills it once the background lookup below succeeds.
     */
    private final ViewDesignChooser mContent;
    /**
     * Kept, along with the article id, only so that onSaveInstanceState can store them.
     */
    private final DesignCategory    mCategory;
    private final int               mArticleId;

    /**
     * @param category              the design category chosen before (its id is the title)
     * @param articleProvider       the article data; the article must exist
     * @param skipAvailabilityCheck false to offer only designs whose fonts are available
     */
    public UIS_DesignChooser(UICtrl controller, String stateDescription, DesignCategory category, int articleId,
                             ArticleProvider articleProvider, DLCManager dlcManager, boolean skipAvailabilityCheck,
                             ViewDesignChooser.IProjectDataProvider projectDataProvider) throws SwitchingException {
        super(controller, stateDescription);
        // Fails before any view is built or lookup started; the lookup below needs the article's
        // type from getArticleById.
        if (!articleProvider.hasArticle(articleId)) {
            throw new SwitchingException("unknown article " + articleId);
        }
        mCategory = category;
        mArticleId = articleId;
        mContent = new ViewDesignChooser(controller, dlcManager, articleId, skipAvailabilityCheck, projectDataProvider);
        addView(mContent);
        // The category id is the up action's title, and that action returns to the prior UI state.
        controller.getActionbarConfigurator().setHierarchyUpAction(category.getId(), item -> goBackToPriorUIState());
        // the category's designs for the article's product, from the design element server
        Forked.fork(() -> {
            // Assigned in both the try and the catch, so this variable is not effectively final
            // and cannot be captured by a lambda.
            Result<List<DTO>, DSErr> designs;
            try {
                designs = DS.list(new DataSourceOnlineAssets(DLCManagerFactory.createCWClient(controller)),
                        Id.create(DataSourceOnlineAssets.ID, category.getId(), articleProvider.getArticleById(articleId).getType()));
            } catch (EntityNotFoundException e) {
                // An unknown article becomes an error result, so both failure kinds reach the
                // single log line below.
                designs = Result.err(DSErr.auto(e));
            }
            // On an error the list stays empty: nothing is retried and nothing is shown to the
            // user.
            if (designs.hasErr()) {
                Log.e(UIS_DesignChooser.class, "no designs of " + category.getId() + ": " + designs.getErr());
            } else {
                // Copied into an effectively final local so that the main-thread lambda can
                // capture it.
                List<DTO> found = designs.get();
                // setDesigns inflates and adds views, so it runs on the main thread.
                main.run(() -> mContent.setDesigns(found));
            }
        });
    }

    /**
     * Going back to the designs: the controller finds this constructor by its parameter types.
     */
    public UIS_DesignChooser(UICtrl controller, Bundle savedInstanceState) throws SwitchingException {
        // Passes false as skipAvailabilityCheck, so a restored chooser offers only designs whose
        // fonts are available.
        this(controller, "going back", (DesignCategory) savedInstanceState.getSerializable("category"),
                savedInstanceState.getInt("articleId"),
                controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider(),
                controller.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager(), false,
                UtilCard.cardCreator(controller.getContext(), savedInstanceState.getInt("articleId")));
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Extends the superclass bundle so that its saved state is kept.
        Bundle state = super.onSaveInstanceState();
        state.putSerializable("category", mCategory);
        state.putInt("articleId", mArticleId);
        return state;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring is passed straight to the single content view.
        mContent.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Lays the content from x 0 and the given top to the controller's full width and height;
        // l, r and b are not used.
        mContent.layout(0, t, mController.getWidth(), mController.getHeight());
    }
}
