package std;

/**
 * A function from A to R that may throw E; the result type comes first.
 */
public interface ExceptionalFunction<R, A, E extends Throwable> {
    R apply(A a) throws E;
}
