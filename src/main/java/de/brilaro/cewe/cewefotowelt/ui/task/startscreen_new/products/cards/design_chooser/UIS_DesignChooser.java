package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.dlp.DLCManager;

/**
 * Lets the customer choose the design of a new card of the article ({@link ViewDesignChooser}).
 */
public class UIS_DesignChooser<UICtrl extends UIController<?>> extends AbsUIS<UICtrl, WDYActivity> {
    private final ViewDesignChooser mContent;

    /**
     * @param category              the design category chosen before (its id is the title)
     * @param articleProvider       the article data; the article must exist
     * @param skipAvailabilityCheck false to offer only designs whose fonts are available
     */
    public UIS_DesignChooser(UICtrl controller, String stateDescription, DesignCategory category, int articleId,
                             ArticleProvider articleProvider, DLCManager dlcManager, boolean skipAvailabilityCheck,
                             ViewDesignChooser.IProjectDataProvider projectDataProvider) throws SwitchingException {
        super(controller, stateDescription);
        if (!articleProvider.hasArticle(articleId)) {
            throw new SwitchingException("unknown article " + articleId);
        }
        mContent = new ViewDesignChooser(controller,
                controller.getCEWE().getModule(CWMResources.class).getFactory().getDesignsProvider().getDesigns(articleId),
                dlcManager, skipAvailabilityCheck, projectDataProvider);
        addView(mContent);
        controller.getActionbarConfigurator().setHierarchyUpAction(category.getId(), item -> goBackToPriorUIState());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mContent.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        mContent.layout(0, t, mController.getWidth(), mController.getHeight());
    }
}
