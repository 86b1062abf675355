package de.brilaro.android.core.ui.dnd;

/**
 * Takes dropped data into a target.
 */
public abstract class ImportHandler {
    public abstract DataFlavor[] getSupportedDataFlavors();

    /**
     * @return true if the data was taken
     */
    public abstract boolean importData(DragSource source, DropTarget target, Transferable transferable);

    /**
     * @return true if the data comes in one of the supported flavors
     */
    public boolean canImport(Transferable transferable) {
        for (DataFlavor f : getSupportedDataFlavors()) {
            if (transferable.isDataFlavorSupported(f)) {
                return true;
            }
        }
        return false;
    }
}
