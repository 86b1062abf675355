/*
 * Shows one paper of a photo format as a tile, filled synchronously when the content is built.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;

/**
 * The tile of a paper for the chosen photo format: its image, name and lowest price.
 */
public class ViewTile_PhotoPaper extends AbsViewSelStateTile<SelectionStatePhotos> {

    public ViewTile_PhotoPaper(ViewContext ctx, SelectionStatePhotos state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(ctx, state, listener);
    }

    @Override
    protected View initContent() {
        PhotoPaper paper = getState().getPaper();
        ViewTileArticle content = new ViewTileArticle(getContext());
        content.setImage(paper.getImageId());
        content.setTitle(paper.getTitle());
        // Unlike the format tile, the price is computed on the calling thread. Only the text
        // update is posted to the main thread by ViewTileArticle.
        content.setPrice(paper.getPrice());
        return content;
    }
}
