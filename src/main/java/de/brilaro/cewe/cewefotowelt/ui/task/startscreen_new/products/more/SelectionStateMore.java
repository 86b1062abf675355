package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.AbsSelectionStateSingleChoice;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.log.Log;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Navigation state of the pages that lead to the partner's web shop: more gifts (GIFT) and phone
 * cases (CASES). The page shows one tile with the shop's link from the product data (XTCI); the
 * link opens it in the browser.
 */
public class SelectionStateMore extends AbsSelectionStateSingleChoice<String> {

    private final PageType mPageType;

    public SelectionStateMore(PageType pageType, String url) {
        super(pageType, url);
        mPageType = pageType;
    }

    /**
     * @return the shop's link for the page, or null if there is none
     */
    static String getUrl(XTCIService xtci, PageType pageType) throws InterruptedException, ExecutionException {
        return (pageType == PageType.CASES ? xtci.getURLSmartphoneCasesAsync() : xtci.getURLMoreAsync()).get();
    }

    /**
     * @return the link as the one choice, none if the product data has none (or can't be had)
     */
    @Override
    protected List<String> getValidChoices(ViewContext ctx) {
        try {
            XTCIService xtci = UIController.getInstance(ctx.getContext()).getCEWE().getModule(CWMXTCIService.class).getXTCI();
            String url = getUrl(xtci, mPageType);
            if (url != null) {
                return Collections.singletonList(url);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Log.e(SelectionStateMore.class, "no link for " + mPageType, e);
        }
        return Collections.emptyList();
    }

    @Override
    protected ISelectionState withChoice(String url) {
        return new SelectionStateMore(mPageType, url);
    }

    @Override
    public void goToProduct(ViewContext ctx) {
        if (getChoice() != null) {
            UIController.openBrowser(ctx.getContext(), getChoice());
        }
    }

    @Override
    public AbsViewStart createTileView(ViewContext ctx, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
        return new ViewTile_More<>(ctx, this, listenerSwitchToNextState);
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext ctx) {
        return null;
    }
}
