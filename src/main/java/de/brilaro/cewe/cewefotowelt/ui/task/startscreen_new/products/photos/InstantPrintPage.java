package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;

/**
 * The instant print page of the start screen: the photo state of the instant print format, started
 * from its own page, at its second choice, whose full view is the store finder.
 */
public final class InstantPrintPage {
    private InstantPrintPage() {
    }

    public static SelectionStatePhotos create(ViewContext ctx) {
        return new SelectionStatePhotos(new PhotoFormat(ctx, PhotoFormat.Config.INSTANT_PRINT), null, new WallDecoSelection(null),
                SelectionStatePhotos.ChoiceLevel.PAPER, true);
    }
}
