package std;

/**
 * A function of two arguments; the result type comes first.
 */
public interface BinaryFunction<R, A, B> {
    R apply(A a, B b);
}
