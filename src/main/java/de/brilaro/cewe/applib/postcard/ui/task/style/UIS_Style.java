package de.brilaro.cewe.applib.postcard.ui.task.style;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.UtilStylePreviews;
import de.brilaro.cewe.resources.ArticleCategory;

/**
 * The postcard styles, as far as the management console uses them.
 */
public final class UIS_Style {
    private UIS_Style() {
    }

    /**
     * Saves the previews of all postcard styles onto the device's storage.
     */
    public static void renderAllStyleTemplates(UIController controller) {
        UtilStylePreviews.saveStylePreviews(controller, ArticleCategory.Postcards, "postcard");
    }
}
