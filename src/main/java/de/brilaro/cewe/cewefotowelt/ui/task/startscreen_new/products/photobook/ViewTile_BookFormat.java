/*
 * Start screen tile for one photobook book format. initContent returns an empty ViewTileArticle at
 * once and fills in its image, title, subtitle and info action on a forked task. The info action
 * opens a ViewProductInfo_BookFormat popup, which is also built and filled on a forked task before
 * it is shown as a dialog.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

/**
 * A state tile for the book formats
 */
public class ViewTile_BookFormat extends AbsViewSelStateTile<SelectionStatePhotobook> {

    // region Construct

    public ViewTile_BookFormat(ViewContext viewContext, SelectionStatePhotobook selectionState, ViewSelStateChoicePage.ListenerSwitchToNextState switchToNextStateListener) {
        super(viewContext, selectionState, switchToNextStateListener);
    }

    // endregion

    // region Content init

    @Override
    public View initContent() {
        // The format is read once, here on the calling thread, and the forked task fills the
        // content from this value.
        BookFormat bookFormat = getState().getFormat();
        ViewTileArticle content = new ViewTileArticle(getContext());

        // The view is returned before the task runs, so callers may briefly see an empty tile.
        Forked.fork(() -> {
            content.setImage(bookFormat.getImageRes());
            content.setTitle(bookFormat.getTitle());
            content.setSubtitle(bookFormat.getSubtitle());
            content.setInfoAction(this::showProductInfo);
        });

        return content;
    }

    // endregion

    // region ProductInfo

    /**
     * displays pop up with the detail article information
     */
    private void showProductInfo() {
        // The state's format is read again when the user clicks, so the popup shows the current
        // selection, not the one the tile was built with.
        Forked.fork(() -> {
            ViewProductInfo_BookFormat viewProductInfo = new ViewProductInfo_BookFormat(getContext());
            try {
                // The popup is filled before showAsDialog, so it never appears empty. If the task
                // is interrupted, no dialog is shown.
                viewProductInfo.setBookFormat(getViewContext(), getState().getFormat());
                viewProductInfo.showAsDialog(getViewContext());
            } catch (InterruptedException e) {
                // nothing to do
            }
        });
    }

    // endregion
}
