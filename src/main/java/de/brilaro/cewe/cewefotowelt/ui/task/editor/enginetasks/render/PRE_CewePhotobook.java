/*
 * Extends the shared render engine for photobooks: whenever the bounds are invalidated, the
 * artwork drawer's spine rectangle is recomputed as well.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import android.support.annotation.Nullable;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.book.render.ArtworkDrawerPhotobook;

public class PRE_CewePhotobook extends PRE_Cewe {

    public PRE_CewePhotobook(UIController controller, ImageController imageController,
                             AreaHelper areaHelper, @Nullable ImagePreviews imagePreviews) {
        super(controller, imageController, areaHelper, imagePreviews);
    }

    @Override
    public void invalidateBounds() {
        // The base update runs first, so the spine rectangle is recomputed after the new bounds
        // are in place.
        super.invalidateBounds();
        // The cast assumes a photobook drawer; any other drawer type would throw
        // ClassCastException here.
        if (mArtworkDrawer != null) {
            ((ArtworkDrawerPhotobook) mArtworkDrawer).updateSpineRect();
        }
    }
}
