/*
 * Names a kind of drag data by a name and a representation class; two flavors match only if both
 * agree.
 */
package de.brilaro.android.core.ui.dnd;

/**
 * The kind of data a drag carries; importers name the kinds they take.
 */
public final class DataFlavor {
    private final Class<?> mRepresentationClass;
    private final String mName;

    public DataFlavor(Class<?> representationClass, String name) {
        mRepresentationClass = representationClass;
        mName = name;
    }

    public Class<?> getRepresentationClass() {
        return mRepresentationClass;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        // The class is compared by identity and the name by equals, so a null name throws here;
        // hashCode uses only the name, which stays consistent because equal flavors share it.
        return o instanceof DataFlavor && ((DataFlavor) o).mName.equals(mName)
                && ((DataFlavor) o).mRepresentationClass == mRepresentationClass;
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    @Override
    public String toString() {
        return mName;
    }
}
