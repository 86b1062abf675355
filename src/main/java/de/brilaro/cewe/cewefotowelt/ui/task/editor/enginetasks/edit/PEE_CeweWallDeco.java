/*
 * Edit engine for wall decorations with no behaviour of its own. It passes the controller, image
 * controller, fragment size, density, area helper, snap controller and preview callbacks to
 * PEE_CeweSinglePage, which handles all editing of the single page. Changes to wall decoration
 * editing therefore belong in that base class unless they apply only to them.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_CeweSinglePage;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.poster.WallDecoEditor;

/**
 * Edit engine of wall decorations: one page whose format can change (see PEE_CeweSinglePage).
 */
public class PEE_CeweWallDeco extends PEE_CeweSinglePage {
    public PEE_CeweWallDeco(UIController controller, ImageController imageController, int maxFragmentSize, float density,
            AreaHelper areaHelper, WallDecoEditor modelEditor, SnapController snapController,
            ImagePreviewsCallbacks imagePreviewsCallbacks) {
        super(controller, imageController, maxFragmentSize, density, areaHelper, snapController, imagePreviewsCallbacks);
    }
}
