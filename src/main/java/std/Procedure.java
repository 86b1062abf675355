package std;

/**
 * A function from A that returns nothing.
 */
public interface Procedure<A> {
    void apply(A a);
}
