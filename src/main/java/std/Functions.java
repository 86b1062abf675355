package std;

/**
 * Function types of more arguments; the result type comes first.
 */
public final class Functions {

    private Functions() {
    }

    public interface Function3<R, A, B, C> {
        R apply(A a, B b, C c);
    }
}
