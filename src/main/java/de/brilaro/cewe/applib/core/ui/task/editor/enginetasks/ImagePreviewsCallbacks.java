package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import com.brilaro.wdg.Dimension;

import de.brilaro.cewe.wdyppm.v1.Area;

/**
 * Gives the engines the pixel size of an image area's photo (from the stored preview or the
 * file), which they need to fit the photo into the area.
 */
public interface ImagePreviewsCallbacks {
    /**
     * Blocks while the size is read; call it off the main thread.
     */
    Dimension getImageSizeOf(Area area);
}
