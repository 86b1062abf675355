package std;

/**
 * A function from A to R; the result type comes first.
 */
public interface Function<R, A> {
    R apply(A a);
}
