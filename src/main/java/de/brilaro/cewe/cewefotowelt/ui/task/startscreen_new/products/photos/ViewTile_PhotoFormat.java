package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

/**
 * The tile of a photo format. If the format has no further choice, a click opens its editor (for
 * instant prints: its info with the store search).
 */
public class ViewTile_PhotoFormat extends AbsViewSelStateTile<SelectionStatePhotos> {

    public ViewTile_PhotoFormat(ViewContext ctx, SelectionStatePhotos state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(ctx, state, listener);
    }

    @Override
    protected View initContent() {
        PhotoFormat format = getState().getFormat();
        ViewTileArticle content = new ViewTileArticle(getContext());
        content.setImage(format.getImageRes());
        content.setTitle(format.getTitle());
        content.setSubtitle(format.getSubtitle());
        content.setInfoAction(this::showProductInfo);
        // the price may need the article data: look it up off the main thread
        Forked.fork(() -> content.setPrice(format.getPrice()));
        return content;
    }

    @Override
    public void switchToNextChoice() {
        if (getState().nextChoice() != null) {
            super.switchToNextChoice();
            return;
        }
        PhotoFormat format = getState().getFormat();
        if (format.getPageType() == PageType.INSTANTPRINT) {
            showProductInfo();
        } else {
            UtilPhoto.goToEditor(getContext(), format.getArticleCategory(), getState().getWallDecoSelection());
        }
    }

    private void showProductInfo() {
        Forked.fork(() -> {
            try {
                getState().createProductInfoView(getViewContext()).showAsDialog(getViewContext());
            } catch (InterruptedException e) {
                // not shown
            }
        });
    }
}
