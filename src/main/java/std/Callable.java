package std;

/**
 * A computation of R without arguments that throws no checked exception.
 */
public interface Callable<R> extends java.util.concurrent.Callable<R> {
    @Override
    R call();
}
