package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

/**
 * A start-screen tile for the selection state's card format, showing its image, title, subtitle
 * and price, with an info action. The price loads on its own forked task, separate from the other
 * fields. The info action builds a ViewProductInfo_CardFormat for the current format and shows it
 * as a dialog.
 */
class ViewTile_CardFormat extends AbsViewSelStateTile<SelectionStateCards>
{
    public ViewTile_CardFormat(ViewContext context, SelectionStateCards state,
        ViewSelStateChoicePage.ListenerSwitchToNextState nextStateListener)
    {
        super(context, state, nextStateListener);
    }

    @Override
    public View initContent()
    {
        final CardFormat cardFormatTile = getState().getFormat();
        final ViewTileArticle content = new ViewTileArticle(getContext());
        Forked.fork(() -> {
            content.setImage(cardFormatTile.getImageRes());
            content.setTitle(cardFormatTile.getTitle());
            // Replaces only the last comma, so "A5, folded, matt" becomes "A5, folded | matt".
            content.setSubtitle(replaceLast(cardFormatTile.getSubtitle(), ",", " |"));
            content.setInfoAction(this::showProductInfo);
        });

        Forked.fork(() -> content.setPrice(cardFormatTile.getPrice()));

        return content;
    }

    private String replaceLast(String input, String target, String replacement)
    {
        // A null input stays null, and an input without the target comes back unchanged.
        if (input == null) {
            return null;
        }

        int index = input.lastIndexOf(target);
        if (index == -1) {
            return input;
        }

        return input.substring(0, index) + replacement + input
            .substring(index + target.length());
    }

    private void showProductInfo()
    {
        // A new info view is built on each tap from the state's current format and shown only
        // after its fields are filled. An interrupt drops the dialog.
        Forked.fork(() -> {
            ViewProductInfo_CardFormat view =
                new ViewProductInfo_CardFormat(getContext());
            try {
                view.setCardFormat(getViewContext(), getState().getFormat());
                view.showAsDialog(getViewContext());
            } catch (InterruptedException e) {
            }
        });
    }
}
