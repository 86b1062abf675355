/*
 * Holds one piece of data of a single flavor with the DnDView that shows it; subclasses fix the
 * flavor, and callers fill in the data and view through set.
 */
package de.brilaro.android.core.ui.dnd;

/**
 * A transferable of one flavor: one piece of data and the view that shows it.
 */
public abstract class AbsDnDTransferable<D> implements Transferable {
    private final DataFlavor mFlavor;
    private D mData;
    private DnDView mView;

    protected AbsDnDTransferable(DataFlavor flavor) {
        mFlavor = flavor;
    }

    /**
     * Both data and view stay null until set is called; a later call replaces them.
     */
    public void set(D data, DnDView view) {
        mData = data;
        mView = view;
    }

    public D getData() {
        return mData;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{mFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return mFlavor.equals(flavor);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getTransferData(DataFlavor flavor) {
        // The cast below is unchecked: the type the caller asks for is not checked against the
        // data.
        if (!isDataFlavorSupported(flavor)) {
            throw new IllegalArgumentException("unsupported flavor " + flavor + ", have " + mFlavor);
        }
        return (T) mData;
    }

    @Override
    public DnDView getDnDView() {
        return mView;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mData + "]";
    }
}
