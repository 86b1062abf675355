/*
 * Touch engine for advent calendars that adds nothing to PTE_Cewe and only fixes its graphics.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.touch;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.wdg.android.AndroidGraphics;

/**
 * Touch engine of advent calendars: the common gestures on their single page.
 */
public class PTE_CeweAdventCalendar extends PTE_Cewe {
    public PTE_CeweAdventCalendar(Context ctx, int outsideToolOffset, float toolSizeTouched, AreaHelper areaHelper,
            SnapController snapController, ImagePreviewsCallbacks imagePreviewsCallbacks) {
        // The graphics are always the shared AndroidGraphics instance, while the offset, touched
        // tool size, area helper, snap controller and preview callbacks are passed through
        // unchanged.
        super(ctx, AndroidGraphics.getInstance(), outsideToolOffset, toolSizeTouched, areaHelper, snapController,
                imagePreviewsCallbacks);
    }
}
