package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

/**
 * Tile of a card design category: its name and the cheapest design price for the card format; the
 * blank card's tile shows the price of the card without a design.
 */
class ViewTile_DesignCategory extends AbsViewSelStateTile<SelectionStateCardDesign> {

    ViewTile_DesignCategory(ViewContext ctx, SelectionStateCardDesign state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(ctx, state, listener);
    }

    @Override
    protected View initContent() {
        SelectionStateCardDesign state = getState();
        ViewTileArticle content = new ViewTileArticle(getContext());
        content.setImage(R.drawable.global_project_no_image);
        if (state.isBlank()) {
            content.setTitle(getContext().getString(R.string.carddesign_blank_card));
            Forked.fork(() -> content.setPrice(UtilCard.getBlankCardPrice(getViewContext(), state.getFormat().getArticleId())));
            return content;
        }
        content.setTitle(state.getCategory().getId());
        // the add-on prices need the article data: look them up off the main thread
        Forked.fork(() -> content.setPrice(UtilCard.getDesignCategoryAddonPrice(getViewContext(),
                state.getCategory(), state.getFormat().getArticleId())));
        return content;
    }
}
