/*
 * Base of each single-value DTO field: the value sits in a final field and subclasses' setValue
 * returns a new field, leaving this one unchanged.
 */
package std.datasource.abstractions.dao;

/**
 * Base of the DTO fields: an immutable holder of one value. setValue returns a new field.
 */
public abstract class ImmutableDataTransfer<T> implements Field<T> {

    private final T mValue;

    protected ImmutableDataTransfer(T value) {
        mValue = value;
    }

    @Override
    public T getValue() {
        return mValue;
    }

    public abstract ImmutableDataTransfer<T> setValue(T value);

    @Override
    public boolean equals(Object o) {
        // The concrete class must match, so DTCount(5L) and DTRating(5L) are unequal though both
        // hold 5.
        return o != null && o.getClass() == getClass() && java.util.Objects.equals(mValue, ((ImmutableDataTransfer<?>) o).mValue);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(mValue) * 31 + getClass().getName().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mValue + ")";
    }
}
