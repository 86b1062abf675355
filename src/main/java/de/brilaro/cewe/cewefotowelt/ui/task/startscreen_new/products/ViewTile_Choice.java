package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

import std.annotations.NotInMain;

/**
 * Tile of a choice whose state fills in its texts (e.g. a material or an article with its price).
 */
public class ViewTile_Choice<S extends ISelectionState & ViewTile_Choice.Content> extends AbsViewSelStateTile<S> {

    public interface Content {
        /**
         * Sets title and price of the tile; may look up the product data.
         */
        @NotInMain
        void fillTile(ViewContext ctx, ViewTileArticle tile);
    }

    public ViewTile_Choice(ViewContext ctx, S state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(ctx, state, listener);
    }

    @Override
    protected View initContent() {
        ViewTileArticle content = new ViewTileArticle(getContext());
        content.setImage(R.drawable.global_project_no_image);
        Forked.fork(() -> getState().fillTile(getViewContext(), content));
        return content;
    }
}
