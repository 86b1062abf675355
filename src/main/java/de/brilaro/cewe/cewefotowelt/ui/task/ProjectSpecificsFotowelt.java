/*
 * Supplies the shared library with this app's answers about articles and project screens. Article
 * queries go to the article provider of the application's resources, and an article counts as
 * supported exactly when that provider has it. Screen switches hand UIStates.setGoing a lambda
 * that builds the target screen, picked by testing the project's type in a fixed order. The start
 * screen waits for the categories service, and a link's book is prepared in a forked task that
 * then returns to the main thread. The same kind of type tests pick what a project must download,
 * its preview drawer and its product preview engine, while unsupported types or screens throw
 * NotYetImplementedException.
 */
package de.brilaro.cewe.cewefotowelt.ui.task;

import android.content.Context;
import android.view.View;

import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.moduriparse.ModUriAdditionalProjectContent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.UIS_OrderSuccess;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.print.ui.task.editor.enginetasks.render.PPE_CewePrint;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.book.render.ArtworkDrawerPhotobook;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render.PPE_CeweAdventCalendar;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_CeweFirstGroup;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotoscreen;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPostcard;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorAdventCalendar;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorWallDeco;
import de.brilaro.cewe.photoscreen.CWProjectPhotoscreen;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CeweWallDeco;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.poster.CWProjectWallDeco;
import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.poster.WallDecoEditor;
import de.brilaro.cewe.printcreative.CWProjectPrintCreative;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render.PPE_CeweCalendar;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UIS_Fulfillment;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.DialogProjectCheck;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_AssistentStylePB_V2;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_PhotoselectionPB;
import de.brilaro.cewe.applib_book.autogenerator.UIS_AutoGenConfigurePages;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.applib.core.ui.task.my_account.UIS_MyAccount;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.UIS_PriceList;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug.UIS_Development;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProject;
import de.brilaro.cewe.postcard.CWProjectPostcard;
import de.brilaro.cewe.card.CWProjectCard;
import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.applib.card.ui.task.editor.util.Utils;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectOMSPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectDocument;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.NotYetImplementedException;
// a link's project
import de.brilaro.android.core.concurrent.main;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

import std.Procedure;
import std.services.Services;

/**
 * Which articles this app offers and which of its screens show what.
 */
public class ProjectSpecificsFotowelt implements de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics.IProjectSpecifics<UIController> {

    /**
     * Each call fetches the provider anew from the application's resources, and every article
     * query in this class goes through it.
     */
    private static ArticleProvider getArticleProvider(Context context) {
        return AbsApplicationCewe.getCeweResourcesInMain(context).getArticleProvider();
    }

    /**
     * An article is supported if the product data of the partner offers it.
     */
    @Override
    public boolean isArticleSupported(Context context, int articleId, boolean isStudio) {
        // The studio flag and the context's other state play no part; support depends only on
        // whether the provider knows the article id.
        return getArticleProvider(context).hasArticle(articleId);
    }

    @Override
    public List<Integer> getSupportedArticles(Context context, ArticleCategory... types) {
        // Keeps the provider's order and drops ids the provider does not confirm, so the list can
        // be empty. For example, if the ids 101 and 205 come back and both are known, the result
        // is [101, 205]. The link path below takes the first entry of this list.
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
        // A missing article yields a null title instead of an exception, so callers must cope with
        // null.
        try {
            return getArticleProvider(context).getName(articleId);
        } catch (EntityNotFoundException e) {
            return null;
        }
    }

    /**
     * The lambda runs only once the categories service delivers its categories, so the start
     * screen is never built without them.
     */
    @Override
    public void switchToUISStart(UIStates.UIDirection direction, UIController controller) {
        // the start screen's categories are built once the product data update ran
        Services.runOnce(controller, ServiceStartScreenCategories.class, categories ->
                UIStates.setGoing(direction, controller, () -> new UIS_MainStart(controller, UIS_MainStart.class.getName(), categories)));
    }

    @Override
    public void switchToUISStart(UIStates.UIDirection direction, UIController controller, String title) {
        // The title is dropped; both overloads open the same start screen.
        switchToUISStart(direction, controller);
    }

    @Override
    public void switchToUISDevelopment(UIStates.UIDirection direction, UIController controller) {
        UIStates.setGoing(direction, controller, () -> new UIS_Development(controller));
    }

    @Override
    public void switchToUISPrintList(UIStates.UIDirection direction, UIController ctrl, String subTitle, CWProject project,
                                     boolean showStudio, boolean showOptions, String valueArticleId, View... titleViews) {
        // prints for a store (instant prints) are priced from the store's list
        if (project instanceof CWProjectOMSPrints) {
            // Both branches cast to CWProjectAbstractPrints, so callers must pass a prints
            // project. The subtitle, studio flag, options flag, article id and title views are not
            // handed to either list.
            UIStates.setGoing(direction, ctrl, () -> new UIS_DFMPrintList(ctrl, (CWProjectAbstractPrints) project));
        } else {
            UIStates.setGoing(direction, ctrl, () -> new UIS_XTCIPrintList(ctrl, (CWProjectAbstractPrints) project));
        }
    }

    /**
     * The caller has no direction to choose here: the step always uses setGoingForward.
     */
    @Override
    public void switchToPhotobookStyleChooser(UIController ctrl, InfoAssistent infoAssistent) {
        // the assistant begins with the photos, then the design style
        UIStates.setGoingForward(ctrl, () -> new UIS_PhotoselectionPB(ctrl, infoAssistent));
    }

    @Override
    public void switchToUIS(UIStates.UIDirection direction, UIController ctrl, String subTitle, Class cls,
                            boolean showStudio, View... titleViews) {
        // Every call throws; this app opens editors only from a project instance or from a link's
        // start class.
        throw new NotYetImplementedException("the project editors");
    }

    /**
     * The first matching type wins. Prints go to the print list, and cards and postcards share the
     * postcard route, which picks the editor by type once more. A null project matches no branch
     * and then fails on getClass() in the final else.
     */
    @Override
    public void switchToUIS(UIStates.UIDirection direction, UIController ctrl, String subTitle, CWProject project,
                            boolean showStudio, View... titleViews) {
        // each kind of project opens in its own screen
        if (project instanceof CWProjectAbstractPrints) {
            switchToUISPrintList(direction, ctrl, subTitle, project, showStudio, false, null, titleViews);
        } else if (project instanceof CWProjectPostcard || project instanceof CWProjectCard) {
            switchToUISPostcard(direction, ctrl, subTitle, project, showStudio, false, titleViews);
        } else if (project instanceof CWProjectCalendar) {
            switchToUISCalendar(direction, ctrl, subTitle, project, showStudio, titleViews);
        } else if (project instanceof CWProjectBook) {
            switchToUISPhotobook(direction, ctrl, subTitle, project, showStudio, titleViews);
        } else if (project instanceof CWProjectPrintCreative) {
            // The creative print editor always gets false for the studio flag, whatever the caller
            // passed.
            UIStates.setGoing(direction, ctrl, () -> new UIS_EditorPrintCreative(ctrl, subTitle, project, false, titleViews));
        } else if (project instanceof CWProjectPoster) {
            UIStates.setGoing(direction, ctrl, () -> new UIS_EditorPoster(ctrl, subTitle, (CWProjectPoster) project, showStudio, titleViews));
        } else if (project instanceof CWProjectWallDeco) {
            UIStates.setGoing(direction, ctrl, () -> new UIS_EditorWallDeco(ctrl, subTitle, (CWProjectWallDeco) project, showStudio, titleViews));
        } else if (project instanceof CWProjectPhotoscreen) {
            UIStates.setGoing(direction, ctrl, () -> new UIS_EditorPhotoscreen(ctrl, subTitle, (CWProjectPhotoscreen) project, showStudio, titleViews));
        } else if (project instanceof CWProjectAdventCalendar) {
            UIStates.setGoing(direction, ctrl, () -> new UIS_EditorAdventCalendar(ctrl, subTitle, (CWProjectAdventCalendar) project, showStudio, titleViews));
        } else {
            throw new NotYetImplementedException("the editor of " + project.getClass().getSimpleName());
        }
    }

    @Override
    public void switchToUIS(UIStates.UIDirection direction, UIController ctrl, String subTitle, int startClass,
                            boolean showStudio, ModUriAdditionalProjectContent additionalProjectContent, View... titleViews) {
        // a link's book: the start class is the article category of its format and the content
        // names its design style, so the assistant's photos lead on to the page count
        ArticleCategory category = ArticleCategory.fromId(startClass);
        // The InfoAssistent is filled off the main thread. The article lookup and the project name
        // may take time, and only the finished info is handed to the screen switch.
        Forked.fork(() -> {
            InfoAssistent info = new InfoAssistent(category, ArticleCategory.Photobook);
            // Picks the category's first supported article; for example, supported ids [101, 205]
            // give 101. An empty list makes get(0) throw inside the forked task, so no screen
            // opens.
            info.setIdArticle(getSupportedArticles(ctrl.getContext(), category).get(0));
            // The photo list starts empty because the assistant's first screen is the photo
            // selection, which fills it.
            info.setSelectedPhotos(new ArrayList<>());
            info.setStyle(additionalProjectContent.getStyle());
            info.setTitle(UtilProject.getProjectName(ctrl.getContext()));
            // Switching screens happens back on the main thread, and only after every field of the
            // info is set.
            main.run(() -> switchToPhotobookStyleChooser(ctrl, info));
        });
    }

    /**
     * CWProjectCard is tested first, and any other type throws. The options flag is not used.
     */
    @Override
    public void switchToUISPostcard(UIStates.UIDirection direction, UIController ctrl, String subTitle, CWProject project,
                                    boolean showStudio, boolean showOptions, View... titleViews) {
        // greeting cards open in the card editor
        if (project instanceof CWProjectCard) {
            UIStates.setGoing(direction, ctrl, () -> new UIS_EditorCard(ctrl, subTitle, project, showStudio, titleViews));
        } else if (project instanceof CWProjectPostcard) {
            UIStates.setGoing(direction, ctrl, () -> new UIS_EditorPostcard(ctrl, subTitle, (CWProjectPostcard) project, showStudio, titleViews));
        } else {
            throw new NotYetImplementedException("the postcard editor");
        }
    }

    @Override
    public void switchToUISCalendar(UIStates.UIDirection direction, UIController ctrl, String subTitle, CWProject project,
                                    boolean showSideMenu, View... fromViews) {
        // The project is cast to CWProjectCalendar without a check, so callers must pass a
        // calendar.
        UIStates.setGoing(direction, ctrl,
                () -> new UIS_EditorCalendar(ctrl, subTitle, (CWProjectCalendar) project, showSideMenu, fromViews));
    }

    @Override
    public void switchToUISPhotobook(UIStates.UIDirection direction, UIController ctrl, String subTitle, CWProject project,
                                     boolean showStudio, View... titleViews) {
        // the assistant's screens leave the history: Back leaves the editor for the screen that the
        // assistant began on, as the other editors go back to the screen they were opened from
        if (ctrl.getCurrentUIS() instanceof UIS_AutoGenConfigurePages) {
            // Trace: with the back stack holding [start screen, photo selection, style chooser],
            // the loop pops the style chooser and then the photo selection. It stops at the start
            // screen, which stays below the editor. The current page-count screen is marked as no
            // back-stack node, so it is not kept either. The loop also stops on an empty stack.
            ctrl.getCurrentUIS().setIsBackStackNode(false);
            while (!ctrl.getBackStack().isEmpty() && Arrays.asList(UIS_PhotoselectionPB.class, UIS_AssistentStylePB_V2.class)
                    .contains(ctrl.getBackStack().peek().getStateClass())) {
                ctrl.getBackStack().pop();
            }
        }
        // For any other current screen, the back stack is left untouched before the editor opens.
        UIStates.setGoing(direction, ctrl, () -> new UIS_EditorPhotobook(ctrl, subTitle, project, showStudio, titleViews));
    }

    @Override
    public void downloadRequisites(UIController controller, CWProject project) throws Exception {
        // a photo book needs the style sheets, text rules and previews of its design style
        if (project instanceof CWProjectBook) {
            // getModel().get() must already hold the loaded document, since its design style is
            // read at once.
            UtilPhotobook.downloadRequirements(controller, ((CWProjectBook) project).getModel().get().getDesignStyle());
        } else if (project instanceof CWProjectCard) {
            // a card needs the content and fonts of its designs
            Utils.downloadRequirements(controller, ((CWProjectCard) project).getModel().get());
        } else {
            // Any other project type, such as a poster, throws an exception naming its class, so
            // callers must call this only for books and cards.
            throw new NotYetImplementedException("downloading what a " + project.getClass().getSimpleName() + " needs");
        }
    }

    @Override
    public void showProjectIssues(UIController ctrl, CWProject project, List<Issue> issues, Procedure<List<Issue>> next,
                                  Runnable addToCartFinished, Runnable abort) {
        // Posting through runOnUiThread lets this be called from any thread. The dialog receives
        // the next, addToCartFinished and abort callbacks, which decide how the check ends.
        ctrl.getActivity().runOnUiThread(() -> new DialogProjectCheck(ctrl.getContext(), project, issues, next, addToCartFinished, abort).show());
    }

    @Override
    public IArtworkDrawer createArtworkDrawer(UIController ctrl, IGraphics graphics, CWProject project, GroupId groupId) {
        // previews are drawn at their own size, as the editors' preview engines do (factor 1)
        CWResources resources = ctrl.getCEWE().getModule(CWMResources.class).getFactory();
        if (project instanceof CWProjectBook) {
            // a book shows its cover, spine and page folds
            CWProjectBook book = (CWProjectBook) project;
            ProjectDocumentBook document = book.getModel().get();
            // the drawer starts at the page shown last; a new book has none yet and starts at its cover
            if (document.getEditorSettings().getActiveGroup() == null) {
                // The active group is written into the document's own editor settings, so the
                // cover stays selected in the project after the drawer is built.
                document.getEditorSettings().setActiveGroup(GroupId.Cover);
            }
            try {
                // BookEditor.edit needs the book data of the document's article; without it the
                // call throws EntityNotFoundException.
                return new ArtworkDrawerPhotobook(graphics, resources, BookEditor.edit(resources, book), 1f);
            } catch (EntityNotFoundException e) {
                // The failure is only logged, and control falls through to the generic drawer, so
                // a book without book data still gets a preview, just without cover, spine and
                // folds.
                LoggerFactory.getLogger(ProjectSpecificsFotowelt.class).error("No book data for article " + document.getArticleIdAsInt(), e);
            }
        }
        // Non-book projects, and books whose editor could not be built, get the generic drawer.
        return new ArtworkDrawer(graphics, resources, 1f);
    }

    @Override
    public PPE_Cewe createProductPreviewEngine(UIController ctrl, PRE_Cewe renderEngine, CWProject project) {
        // Checks run from specific product types to the generic document type. Types tested before
        // the document fallback therefore get their own engines even if they are documents too,
        // and a project matching none of them throws.
        if (project instanceof CWProjectAbstractPrints) {
            return new PPE_CewePrint(ctrl, renderEngine, (CWProjectAbstractPrints) project);
        }
        if (project instanceof CWProjectCalendar) {
            return new PPE_CeweCalendar(renderEngine, (CWProjectCalendar) project);
        }
        if (project instanceof CWProjectPoster) {
            CWProjectPoster poster = (CWProjectPoster) project;
            // The poster, wall decoration and advent calendar engines each get an editor built
            // over the project's loaded model.
            return new PPE_CewePoster<>(ctrl, renderEngine, poster, new PosterEditor(poster.getModel().get()));
        }
        if (project instanceof CWProjectWallDeco) {
            CWProjectWallDeco wallDeco = (CWProjectWallDeco) project;
            return new PPE_CeweWallDeco<>(ctrl, renderEngine, wallDeco, new WallDecoEditor(wallDeco.getModel().get()));
        }
        if (project instanceof CWProjectAdventCalendar) {
            CWProjectAdventCalendar advent = (CWProjectAdventCalendar) project;
            return new PPE_CeweAdventCalendar<>(ctrl, renderEngine, advent, new AdventCalendarEditor(advent.getModel().get()));
        }
        if (project instanceof CWProjectDocument) {
            // books, cards, postcards, photoscreens, creative prints: their first page
            return new PPE_CeweFirstGroup<>(renderEngine, (CWProjectDocument<?>) project);
        }
        throw new NotYetImplementedException("the product preview of " + project.getClass().getSimpleName());
    }

    @Override
    public void switchToUISFulfillment(UIStates.UIDirection direction, de.brilaro.cewe.applib.core.ui.UIController controller,
                                       String orderNumber, CartOrderpartsCalculations calculations) {
        // the callers pass the state's description, not an order to resume
        UIStates.setGoing(direction, controller, () -> UIS_Fulfillment.order(controller, calculations));
    }

    @Override
    public void switchToUISOrderSuccess(UIStates.UIDirection direction, de.brilaro.cewe.applib.core.ui.UIController controller,
                                        String orderNumber, XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
                                        Map<DTOrderInformation.CWOrderInfomation, Set<String>> additionalInfos,
                                        String projectTypeOrder, String paymentType) {
        // callers hand over the state description, the session and the order ids in these places;
        // coming back from an advertisement does not track or write the order a second time
        UIStates.setGoing(direction, controller, () -> new UIS_OrderSuccess<>(controller, orderNumber, purchaseResult,
                additionalInfos, projectTypeOrder, paymentType, direction == UIStates.UIDirection.Backward));
    }

    @Override
    public void switchToUISPriceList(UIStates.UIDirection direction, de.brilaro.cewe.applib.core.ui.UIController controller,
                                     String title, List<PriceListCategories> filteredCategories,
                                     ArticleCategory selectedCategory, CWProject project) {
        // The library controller is cast to this app's UIController, so it must be one.
        UIStates.setGoing(direction, controller, () -> new UIS_PriceList((UIController) controller, title, filteredCategories, selectedCategory, project));
    }

    @Override
    public void switchToUISMyAccount(UIStates.UIDirection direction, UIController controller) {
        // Opens the account screen with the controller alone.
        UIStates.setGoing(direction, controller, () -> new UIS_MyAccount(controller));
    }

    @Override
    public void switchToUISPhotobookTitle(UIStates.UIDirection direction, UIController controller, InfoAssistent infoAssistent) {
        // Every call throws, so the library must not route a photo book to a title screen in this
        // app.
        throw new NotYetImplementedException("the photo book title screen");
    }
}
