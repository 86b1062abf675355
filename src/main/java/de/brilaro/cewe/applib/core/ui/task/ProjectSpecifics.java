/*
 * Routes product and screen decisions through one pluggable implementation. setInstance stores an
 * IProjectSpecifics in a static field, and every static method passes its arguments unchanged to
 * the matching interface method and returns its result. Shared library code can therefore look up
 * articles, switch UI states, show project issues and build renderers without knowing which app
 * supplies them. setInstance must run before any other static call, because the forwarders read
 * the field without a null check and would throw NullPointerException.
 */
package de.brilaro.cewe.applib.core.ui.task;

import android.content.Context;
import android.view.View;

import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.modules.moduriparse.ModUriAdditionalProjectContent;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

import java.util.List;
import java.util.Map;
import java.util.Set;

import std.Procedure;

public class ProjectSpecifics {

    /**
     * Raw type: the forwarders can pass a plain UIController where an implementation declares a
     * narrower UICtrl. The compiler accepts this with an unchecked warning, and a controller of
     * the wrong subtype fails with ClassCastException inside the implementation's bridge method,
     * not here.
     */
    private static IProjectSpecifics sInstance;

    /**
     * Replaces any earlier instance for the whole process, so the last call wins; passing null
     * makes every later forwarder throw NullPointerException.
     */
    public static void setInstance(IProjectSpecifics instance) {
        ProjectSpecifics.sInstance = instance;
    }

    /**
     * Nothing is cached on this side, so every call reaches the installed implementation again
     * with the same three values.
     */
    public static boolean isArticleSupported(Context context, int articleId, boolean isStudio) {
        return sInstance.isArticleSupported(context, articleId, isStudio);
    }

    /**
     * The varargs array is passed on as the same array object; a call with no categories hands the
     * implementation an empty array, and what that means is up to the implementation.
     */
    public static List<Integer> getSupportedArticles(Context context, ArticleCategory... types) {
        return sInstance.getSupportedArticles(context, types);
    }

    public static String getArticleTitle(Context context, int articleId) {
        return sInstance.getArticleTitle(context, articleId);
    }

    /**
     * ctrl is a UIController here but UICtrl in the interface; see the raw-type note on the field.
     */
    public static void switchToPhotobookStyleChooser(UIController ctrl, InfoAssistent infoAssistent) {
        sInstance.switchToPhotobookStyleChooser(ctrl, infoAssistent);
    }

    /**
     * The three switchToUIS overloads differ only in their fourth parameter (Class, CWProject or
     * int); a literal null there does not compile without a cast, because both the Class and the
     * CWProject overloads accept it.
     */
    public static void switchToUIS(UIStates.UIDirection direction, UIController ctrl, String subTitle,
            Class cls, boolean showStudio, View... titleViews) {
        sInstance.switchToUIS(direction, ctrl, subTitle, cls, showStudio, titleViews);
    }

    public static void switchToUIS(UIStates.UIDirection direction, UIController ctrl, String subTitle,
            CWProject project, boolean showStudio, View... titleViews) {
        sInstance.switchToUIS(direction, ctrl, subTitle, project, showStudio, titleViews);
    }

    /**
     * Only this overload also carries additionalProjectContent; titleViews still comes last as
     * varargs.
     */
    public static void switchToUIS(UIStates.UIDirection direction, UIController ctrl, String subTitle,
            int startClass, boolean showStudio, ModUriAdditionalProjectContent additionalProjectContent,
            View... titleViews) {
        sInstance.switchToUIS(direction, ctrl, subTitle, startClass, showStudio, additionalProjectContent, titleViews);

    }

    public static void switchToUISPostcard(UIStates.UIDirection direction, UIController ctrl, String subTitle,
            CWProject project, boolean showStudio, boolean showOptions, View... titleViews) {
        sInstance.switchToUISPostcard(direction, ctrl, subTitle, project, showStudio, showOptions, titleViews);
    }

    public static void switchToUISPhotobook(UIStates.UIDirection direction, UIController ctrl, String subTitle,
            CWProject project, boolean showStudio, View... titleViews) {
        sInstance.switchToUISPhotobook(direction, ctrl, subTitle, project, showStudio, titleViews);
    }

    /**
     * valueArticleId travels as a String, unlike the int article ids taken by isArticleSupported
     * and getArticleTitle.
     */
    public static void switchToUISPrintList(UIStates.UIDirection direction, UIController ctrl, String subTitle,
            CWProject project, boolean showStudio, boolean showOptions, String valueArticleId, View... titleViews) {
        sInstance.switchToUISPrintList(direction, ctrl, subTitle, project, showStudio, showOptions, valueArticleId,
                titleViews);
    }

    /**
     * next, addToCartFinished and abort are handed over untouched; which of them runs, and when,
     * is decided by the implementation, so a caller should not expect any of them to have run when
     * this returns.
     */
    public static void showProjectIssues(UIController ctrl, CWProject project, List<Issue> issues,
            Procedure<List<Issue>> next,
            Runnable addToCartFinished,
            Runnable abort) {
        sInstance.showProjectIssues(ctrl, project, issues, next, addToCartFinished, abort);
    }


    /**
     * No drawer is kept here; each call returns whatever the implementation builds for this
     * graphics, project and group.
     */
    public static IArtworkDrawer createArtworkDrawer(UIController controller, IGraphics graphics, CWProject project, GroupId groupId) {
        return sInstance.createArtworkDrawer(controller, graphics, project, groupId);
    }

    /**
     * The render engine is passed in and not created here; the returned preview engine comes from
     * the implementation.
     */
    public static PPE_Cewe createProductPreviewEngine(UIController controller, PRE_Cewe cewe, CWProject project) {
        return sInstance.createProductPreviewEngine(controller, cewe, project);
    }

    public static void switchToUISStart(UIStates.UIDirection direction, UIController controller) {
        sInstance.switchToUISStart(direction, controller);

    }

    /**
     * Same as the overload above, with a title string added for the implementation to use.
     */
    public static void switchToUISStart(UIStates.UIDirection direction, UIController controller, String title) {
        sInstance.switchToUISStart(direction, controller, title);

    }

    /**
     * In the interface, controller is typed as plain UIController for this method,
     * switchToUISOrderSuccess and switchToUISPriceList, so these three never depend on the UICtrl
     * type parameter.
     */
    public static void switchToUISFulfillment(UIStates.UIDirection direction, UIController controller, String orderNumber,
            CartOrderpartsCalculations calculations) {
        sInstance.switchToUISFulfillment(direction, controller, orderNumber, calculations);
    }

    public static void switchToUISOrderSuccess(UIStates.UIDirection direction, UIController controller,
            String orderNumber, XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
            Map<DTOrderInformation.CWOrderInfomation, Set<String>> additionalInfos,
            String projectTypeOrder, String paymentType) {
        sInstance.switchToUISOrderSuccess(direction, controller, orderNumber, purchaseResult, additionalInfos,
                projectTypeOrder, paymentType);
    }

    public static void switchToUISPriceList(UIStates.UIDirection direction, UIController controller,
            String title, List<PriceListCategories> filteredCategories,
            ArticleCategory selectedCategory, CWProject project) {
        sInstance.switchToUISPriceList(direction, controller, title, filteredCategories, selectedCategory, project);
    }

    public static void switchToUISDevelopment(UIStates.UIDirection direction, UIController controller) {
        sInstance.switchToUISDevelopment(direction, controller);
    }

    public static void switchToUISMyAccount(UIStates.UIDirection direction, UIController controller) {
        sInstance.switchToUISMyAccount(direction, controller);
    }

    /**
     * The public name differs from the interface method downloadRequisites that it calls; any
     * exception from the implementation reaches the caller unchanged.
     */
    public static void downloadRequirements(UIController controller, CWProject project) throws Exception {
        sInstance.downloadRequisites(controller, project);
    }

    public static void switchToUISPhotobookTitle(UIStates.UIDirection direction, UIController controller,
            InfoAssistent infoAssistent) {
        sInstance.switchToUISPhotobookTitle(direction, controller, infoAssistent);

    }

    /**
     * UICtrl lets an implementation take its own UIController subclass in most methods.
     * switchToUISCalendar is declared here but has no static forwarder in the outer class, so it
     * can only be called through an IProjectSpecifics reference.
     */
    public interface IProjectSpecifics<UICtrl extends UIController> {

        boolean isArticleSupported(Context context, int articleId, boolean isStudio);

        List<Integer> getSupportedArticles(Context context, ArticleCategory... types);

        String getArticleTitle(Context context, int articleId);

        void switchToPhotobookStyleChooser(UICtrl ctrl, InfoAssistent infoAssistent);

        void switchToUIS(UIStates.UIDirection direction, UICtrl ctrl, String subTitle,
                Class cls, boolean showStudio, View... titleViews);

        void switchToUIS(UIStates.UIDirection direction, UICtrl ctrl, String subTitle,
                CWProject project, boolean showStudio, View... titleViews);

        void switchToUIS(UIStates.UIDirection direction, UICtrl ctrl, String subTitle,
                int startClass, boolean showStudio, ModUriAdditionalProjectContent additionalProjectContent,
                View... titleViews);

        void switchToUISPostcard(UIStates.UIDirection direction, UICtrl ctrl, String subTitle,
                CWProject project, boolean showStudio, boolean showOptions, View... titleViews);

        void switchToUISCalendar(UIStates.UIDirection direction, UICtrl ctrl, String subTitle,
                CWProject project, boolean showSideMenu, View... fromViews);

        void switchToUISPhotobook(UIStates.UIDirection direction, UICtrl ctrl, String subTitle,
                CWProject project, boolean showStudio, View... titleViews);

        void downloadRequisites(UICtrl controller, CWProject project)
                throws Exception;

        void switchToUISPrintList(UIStates.UIDirection direction, UICtrl ctrl, String subTitle,
                CWProject project, boolean showStudio, boolean showOptions, String valueArticleId,
                View... titleViews);

        /**
         * final on these interface parameters is not part of the signature, so implementations are
         * not bound by it.
         */
        void showProjectIssues(UICtrl ctrl, CWProject project, List<Issue> issues, final Procedure<List<Issue>> next,
                final Runnable addToCartFinished, final Runnable abort);

        IArtworkDrawer createArtworkDrawer(UICtrl ctrl, IGraphics graphics, CWProject project, GroupId groupId);

        PPE_Cewe createProductPreviewEngine(UICtrl ctrl,
                                            PRE_Cewe renderEngine,
                                            CWProject project);

        void switchToUISStart(UIStates.UIDirection direction, UICtrl controller);

        void switchToUISStart(UIStates.UIDirection direction, UICtrl controller, String title);

        void switchToUISFulfillment(UIStates.UIDirection direction, UIController controller, String orderNumber,
                CartOrderpartsCalculations calculations);

        void switchToUISOrderSuccess(UIStates.UIDirection direction, UIController controller,
                String orderNumber, XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
                Map<DTOrderInformation.CWOrderInfomation, Set<String>> additionalInfos,
                String projectTypeOrder, String paymentType);

        void switchToUISPriceList(UIStates.UIDirection direction, UIController controller,
                String title, List<PriceListCategories> filteredCategories,
                ArticleCategory selectedCategory, CWProject project);

        void switchToUISDevelopment(UIStates.UIDirection direction, UICtrl controller);

        void switchToUISMyAccount(UIStates.UIDirection direction, UICtrl controller);

        void switchToUISPhotobookTitle(UIStates.UIDirection direction, UICtrl controller,
                InfoAssistent infoAssistent);
    }
}
