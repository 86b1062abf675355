/*
 * Carries one DTO under the shared PICTURE_FLAVOR, which importers list to accept pictures.
 */
package de.brilaro.android.core.ui.dnd;

import std.datasource.DTO;

/**
 * A dragged picture.
 */
public class DnDTransferableImage extends AbsDnDTransferable<DTO> {
    public static final DataFlavor PICTURE_FLAVOR = new DataFlavor(DTO.class, "picture");

    public DnDTransferableImage() {
        super(PICTURE_FLAVOR);
    }
}
