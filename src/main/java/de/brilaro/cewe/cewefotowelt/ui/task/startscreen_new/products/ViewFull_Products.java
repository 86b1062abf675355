package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;

/**
 * The page of a product where its choosing begins: the tiles of the first choices (e.g. the photo
 * formats). Back leads to the main start screen.
 */
public class ViewFull_Products extends ViewSelStateFullChoicePage {

    public ViewFull_Products(ViewContext context, ISelectionState state) {
        super(context, state);
    }
}
