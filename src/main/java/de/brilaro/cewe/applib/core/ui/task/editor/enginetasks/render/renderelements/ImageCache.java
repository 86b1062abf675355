package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;

import std.datasource.DTO;

/**
 * A key/value store of rendered bitmaps. The DTO is the optional source object whose
 * modification invalidates an entry.
 */
public interface ImageCache {

    void putImage(String key, Dimension sizeHint, DTO dto, IBitmap image, boolean isTransparent);

    IBitmap getImage(String key, DTO dto);

    IBitmap getImage(String key, Dimension dim, boolean dimSloppy, DTO dto);

    boolean removeImage(String key);

    boolean hasImage(String key, DTO dto);

    boolean hasImage(String key, Dimension dim, boolean dimSloppy, DTO dto);
}
