/*
 * Holds an optional value with null standing for absence, so some(null) and none() both return the
 * one shared NONE instance. The accessors differ only in what they do when empty: get() throws,
 * get(default), orElse and getOrDefault fall back, and getOrNull and asNullable return null. map
 * gives none when fn returns null, because the result passes through some().
 */
package std;

import java.util.NoSuchElementException;

/**
 * A value that may be absent. some(null) gives an absent value.
 */
public final class Optional<T> {

    /**
     * Shared empty instance; the unchecked casts in some and none hold because it carries no T.
     */
    private static final Optional<?> NONE = new Optional<>(null);

    private final T mValue;

    private Optional(T value) {
        mValue = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> some(T value) {
        return value == null ? (Optional<T>) NONE : new Optional<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> none() {
        return (Optional<T>) NONE;
    }

    public boolean isPresent() {
        return mValue != null;
    }

    public boolean isEmpty() {
        return mValue == null;
    }

    public T get() {
        if (mValue == null) {
            throw new NoSuchElementException("no value present");
        }
        return mValue;
    }

    public T get(T defaultValue) {
        return mValue != null ? mValue : defaultValue;
    }

    public T getOrDefault(Supplier<? extends T> defaultValue) {
        return mValue != null ? mValue : defaultValue.get();
    }

    public T getOrNull() {
        return mValue;
    }

    public T asNullable() {
        return mValue;
    }

    public T orElse(T other) {
        return mValue != null ? mValue : other;
    }

    public <R> Optional<R> map(Function<? extends R, ? super T> fn) {
        return mValue == null ? none() : some(fn.apply(mValue));
    }

    /**
     * Calls the function with the value, if there is one; its result is dropped.
     */
    public void ifPresent(Function<?, ? super T> fn) {
        if (mValue != null) {
            fn.apply(mValue);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash follow the held value, so any two empty instances are equal and hash
        // to zero.
        return o instanceof Optional && java.util.Objects.equals(mValue, ((Optional<?>) o).mValue);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(mValue);
    }

    @Override
    public String toString() {
        return mValue == null ? "None" : "Some(" + mValue + ")";
    }
}
