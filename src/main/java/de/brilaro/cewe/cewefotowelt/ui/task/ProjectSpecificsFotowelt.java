package de.brilaro.cewe.cewefotowelt.ui.task;

import android.content.Context;
import android.view.View;

import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.moduriparse.ModUriAdditionalProjectContent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug.UIS_Development;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import std.Procedure;

/**
 * Which articles this app offers and which of its screens show what.
 */
public class ProjectSpecificsFotowelt implements de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics.IProjectSpecifics<UIController> {

    private static ArticleProvider getArticleProvider(Context context) {
        return AbsApplicationCewe.getCeweResourcesInMain(context).getArticleProvider();
    }

    /**
     * An article is supported if the product data of the partner offers it.
     */
    @Override
    public boolean isArticleSupported(Context context, int articleId, boolean isStudio) {
        return getArticleProvider(context).hasArticle(articleId);
    }

    @Override
    public List<Integer> getSupportedArticles(Context context, ArticleCategory... types) {
        List<Integer> supported = new ArrayList<>();
        for (Integer articleId : getArticleProvider(context).getArticles(types)) {
            if (isArticleSupported(context, articleId, false)) {
                supported.add(articleId);
            }
        }
        return supported;
    }

    @Override
    public String getArticleTitle(Context context, int articleId) {
        try {
            return getArticleProvider(context).getName(articleId);
        } catch (EntityNotFoundException e) {
            return null;
        }
    }

    @Override
    public void switchToUISStart(UIStates.UIDirection direction, UIController controller) {
        UIStates.setGoing(direction, controller, () -> new UIS_MainStart(controller));
    }

    @Override
    public void switchToUISStart(UIStates.UIDirection direction, UIController controller, String title) {
        switchToUISStart(direction, controller);
    }

    @Override
    public void switchToUISDevelopment(UIStates.UIDirection direction, UIController controller) {
        UIStates.setGoing(direction, controller, () -> new UIS_Development(controller));
    }

    @Override
    public void switchToUISPrintList(UIStates.UIDirection direction, UIController ctrl, String subTitle, CWProject project,
                                     boolean showStudio, boolean showOptions, String valueArticleId, View... titleViews) {
        UIStates.setGoing(direction, ctrl, () -> new UIS_XTCIPrintList(ctrl, (CWProjectAbstractPrints) project));
    }

    @Override
    public void switchToPhotobookStyleChooser(UIController ctrl, InfoAssistent infoAssistent) {
        throw new NotYetImplementedException("the photo book style chooser");
    }

    @Override
    public void switchToUIS(UIStates.UIDirection direction, UIController ctrl, String subTitle, Class cls,
                            boolean showStudio, View... titleViews) {
        throw new NotYetImplementedException("the project editors");
    }

    @Override
    public void switchToUIS(UIStates.UIDirection direction, UIController ctrl, String subTitle, CWProject project,
                            boolean showStudio, View... titleViews) {
        throw new NotYetImplementedException("the project editors");
    }

    @Override
    public void switchToUIS(UIStates.UIDirection direction, UIController ctrl, String subTitle, int startClass,
                            boolean showStudio, ModUriAdditionalProjectContent additionalProjectContent, View... titleViews) {
        throw new NotYetImplementedException("the project editors");
    }

    @Override
    public void switchToUISPostcard(UIStates.UIDirection direction, UIController ctrl, String subTitle, CWProject project,
                                    boolean showStudio, boolean showOptions, View... titleViews) {
        throw new NotYetImplementedException("the postcard editor");
    }

    @Override
    public void switchToUISCalendar(UIStates.UIDirection direction, UIController ctrl, String subTitle, CWProject project,
                                    boolean showSideMenu, View... fromViews) {
        throw new NotYetImplementedException("the calendar editor");
    }

    @Override
    public void switchToUISPhotobook(UIStates.UIDirection direction, UIController ctrl, String subTitle, CWProject project,
                                     boolean showStudio, View... titleViews) {
        throw new NotYetImplementedException("the photo book editor");
    }

    @Override
    public void downloadRequisites(UIController controller, CWProject project) throws Exception {
        throw new NotYetImplementedException("downloading what a project needs");
    }

    @Override
    public void showProjectIssues(UIController ctrl, CWProject project, List<Issue> issues, Procedure<List<Issue>> next,
                                  Runnable addToCartFinished, Runnable abort) {
        throw new NotYetImplementedException("the project check screen");
    }

    @Override
    public IArtworkDrawer createArtworkDrawer(UIController ctrl, IGraphics graphics, CWProject project, GroupId groupId) {
        throw new NotYetImplementedException("the artwork drawers");
    }

    @Override
    public PPE_Cewe createProductPreviewEngine(UIController ctrl, PRE_Cewe renderEngine, CWProject project) {
        throw new NotYetImplementedException("the product previews");
    }

    @Override
    public void switchToUISFulfillment(UIStates.UIDirection direction, de.brilaro.cewe.applib.core.ui.UIController controller,
                                       String orderNumber, CartOrderpartsCalculations calculations) {
        throw new NotYetImplementedException("the order screen");
    }

    @Override
    public void switchToUISOrderSuccess(UIStates.UIDirection direction, de.brilaro.cewe.applib.core.ui.UIController controller,
                                        String orderNumber, XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
                                        Map<DTOrderInformation.CWOrderInfomation, Set<String>> additionalInfos,
                                        String projectTypeOrder, String paymentType) {
        throw new NotYetImplementedException("the order success screen");
    }

    @Override
    public void switchToUISPriceList(UIStates.UIDirection direction, de.brilaro.cewe.applib.core.ui.UIController controller,
                                     String title, List<PriceListCategories> filteredCategories,
                                     ArticleCategory selectedCategory, CWProject project) {
        throw new NotYetImplementedException("the price list");
    }

    @Override
    public void switchToUISMyAccount(UIStates.UIDirection direction, UIController controller) {
        throw new NotYetImplementedException("the account screen");
    }

    @Override
    public void switchToUISPhotobookTitle(UIStates.UIDirection direction, UIController controller, InfoAssistent infoAssistent) {
        throw new NotYetImplementedException("the photo book title screen");
    }
}
