/*
 * Edit engine for posters with no behaviour of its own. It passes the controller, image
 * controller, fragment size, density, area helper, snap controller and preview callbacks to
 * PEE_CeweSinglePage, which handles all editing of the single page. Changes to poster editing
 * therefore belong in that base class unless they apply only to posters.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_CeweSinglePage;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.poster.PosterEditor;

/**
 * Edit engine of posters: one page whose format can change (see PEE_CeweSinglePage).
 */
public class PEE_CewePoster extends PEE_CeweSinglePage {
    public PEE_CewePoster(UIController controller, ImageController imageController, int maxFragmentSize, float density,
            AreaHelper areaHelper, PosterEditor modelEditor, SnapController snapController,
            ImagePreviewsCallbacks imagePreviewsCallbacks) {
        super(controller, imageController, maxFragmentSize, density, areaHelper, snapController, imagePreviewsCallbacks);
    }
}
