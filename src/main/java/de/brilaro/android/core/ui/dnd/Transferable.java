package de.brilaro.android.core.ui.dnd;

/**
 * The data of a drag, and the view that shows it under the finger.
 */
public interface Transferable {
    DataFlavor[] getTransferDataFlavors();

    boolean isDataFlavorSupported(DataFlavor flavor);

    /**
     * @return the data in the given flavor
     * @throws IllegalArgumentException if the flavor is not supported
     */
    <T> T getTransferData(DataFlavor flavor);

    /**
     * @return the view shown while dragging, or null
     */
    DnDView getDnDView();
}
