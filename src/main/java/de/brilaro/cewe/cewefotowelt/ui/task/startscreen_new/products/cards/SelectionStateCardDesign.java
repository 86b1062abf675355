package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.applib.core.utils.UtilDesignCategories;
import de.brilaro.cewe.card.CWProjectCard;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.AbsSelectionStateSingleChoice;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.util.Collections;
import java.util.List;

import std.Result;
import std.annotations.NotInMain;
import std.datasource.DSErr;

/**
 * Navigation state for greeting cards after the format: the page offers the design categories of
 * the format's article; a chosen category opens the design chooser ({@link UtilCard#goToDesignChooser}).
 * The categories come from the online assets only: when they can't be had, the page offers a blank
 * card ({@link #BLANK}), an empty card of the article that opens in the card editor.
 */
public class SelectionStateCardDesign extends AbsSelectionStateSingleChoice<DesignCategory> {

    /** The choice of a card without a design. */
    static final DesignCategory BLANK = new DesignCategory(new JSONObject("{\"id\":\"blank\"}"), "");

    private final CardFormat mFormat;

    SelectionStateCardDesign(CardFormat format, DesignCategory category) {
        super(PageType.GREETING_CARDS, category);
        mFormat = format;
    }

    public CardFormat getFormat() {
        return mFormat;
    }

    public DesignCategory getCategory() {
        return getChoice();
    }

    /**
     * @return whether this state is the blank card
     */
    public boolean isBlank() {
        return getCategory() == BLANK;
    }

    /**
     * @return the categories that the online assets list for the article, the blank card if they
     * can't be had
     */
    @NotInMain
    @Override
    protected List<DesignCategory> getValidChoices(ViewContext ctx) {
        try {
            Result<List<DesignCategory>, DSErr> categories =
                    UtilDesignCategories.getDesignCategories(UIController.getInstance(ctx.getContext()), mFormat.getArticleId());
            if (categories.hasErr()) {
                Log.e(SelectionStateCardDesign.class, "no design categories for " + mFormat.getArticleId() + ": " + categories.getErr());
            }
            return choicesOf(categories);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return Collections.emptyList();
    }

    /**
     * @return the categories if there are any, else the blank card alone
     */
    static List<DesignCategory> choicesOf(Result<List<DesignCategory>, DSErr> categories) {
        if (categories.isOk() && !categories.get().isEmpty()) {
            return categories.get();
        }
        return Collections.singletonList(BLANK);
    }

    @Override
    protected ISelectionState withChoice(DesignCategory choice) {
        return new SelectionStateCardDesign(mFormat, choice);
    }

    @Override
    public ISelectionState prevChoice() {
        return new SelectionStateCards(mFormat);
    }

    @Override
    public void goToProduct(ViewContext ctx) {
        if (isBlank()) {
            openBlankCard(ctx.getContext(), mFormat.getArticleId());
        } else if (getCategory() != null) {
            UtilCard.goToDesignChooser(ctx.getContext(), getCategory(), mFormat.getArticleId());
        }
    }

    /**
     * Creates an empty card of the article behind a waiting dialog and opens it in the card editor;
     * a failure is shown.
     */
    private static void openBlankCard(Context context, int articleId) {
        UIController<?> controller = UIController.getInstance(context);
        String name = UtilProject.getProjectName(context);
        WaitingDialog.forRunnable(context, false, null, () -> {
            Result<CWProjectCard, DSErr> project = controller.getCEWE().getModule(CWMWorkspace.class)
                    .getWorkspace().create(CWProjectCard.class, name, DTProjectStatus.ProjectStatus.Normal);
            if (project.isOk()) {
                try {
                    project.get().createEmpty(controller.getCEWE().getModule(CWMResources.class).getFactory(),
                            articleId, name);
                } catch (Exception e) {
                    project = Result.err(DSErr.auto(e));
                }
            }
            Result<CWProjectCard, DSErr> created = project;
            main.run(() -> {
                if (created.hasErr()) {
                    DefaultFutureManager.showExceptionDialog(controller, created.getErr().asException(), null, null, null);
                    return;
                }
                AbsActivityCewe.setWorkingProject(context, created.get());
                ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, controller, "blank card", created.get(), false);
            });
        });
    }

    @Override
    public String getPageTitle(ViewContext ctx) {
        return mFormat.getTitle();
    }

    @Override
    public AbsViewStart createTileView(ViewContext ctx, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
        return new ViewTile_DesignCategory(ctx, this, listenerSwitchToNextState);
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext ctx) {
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, ArticleCategory.GreetingCard, PriceListCategories.allCategories());
    }
}
