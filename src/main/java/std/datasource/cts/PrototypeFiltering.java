/*
 * Describes the shape of one query filter directive, meaning its comparator, its field type and
 * the connector to the next directive, without any operand value, so two directives of the same
 * shape compare equal. Its fields are final and set once, either from the three parts or taken
 * from an existing directive.
 */
package std.datasource.cts;

import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.ds.DSQuery;

public class PrototypeFiltering<T extends Field> {

    private final DSQuery.FilterComparator mComparator;
    private final Class<T> mType;
    private final DSQuery.FilterConnector mConnector;

    public PrototypeFiltering(DSQuery.FilterComparator comparator, Class<T> type, DSQuery.FilterConnector connector) {
        mComparator = comparator;
        mType = type;
        mConnector = connector;
    }

    /**
     * Takes the comparator, type and connector from a live directive and discards the rest of it,
     * so only its shape is kept.
     */
    PrototypeFiltering(DSQuery.FilterDirective filterDirective){
        this(filterDirective.getComparator(), filterDirective.getType(), filterDirective.getConnector());
    }

    public DSQuery.FilterComparator getComparator() {
        return mComparator;
    }

    public DSQuery.FilterConnector getConnector() {
        return mConnector;
    }

    public Class<T> getType() {
        return mType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PrototypeFiltering<?> that = (PrototypeFiltering<?>) o;

        // The type is compared with equals and tolerates null. The comparator and connector are
        // compared by reference, so two null connectors also count as a match.
        if (mType != null ? !mType.equals(that.mType) : that.mType != null) return false;
        if (mComparator != that.mComparator) return false;
        return mConnector == that.mConnector;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, using the usual 31-multiplier
        // scheme, so equal prototypes hash alike and can serve as set or map keys.
        int result = mType != null ? mType.hashCode() : 0;
        result = 31 * result + (mComparator != null ? mComparator.hashCode() : 0);
        result = 31 * result + (mConnector != null ? mConnector.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PrototypeFiltering{" +
                "mComparator=" + mComparator +
                ", mType=" + mType +
                ", mConnector=" + mConnector +
                '}';
    }
}
