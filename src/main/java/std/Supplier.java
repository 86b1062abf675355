package std;

/**
 * Supplies a value of T.
 */
public interface Supplier<T> {
    T get();
}
