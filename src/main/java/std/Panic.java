package std;

/**
 * Thrown where the program reached a state that must not happen. An Error, so that handlers of
 * ordinary exceptions (RuntimeException included) do not swallow it.
 */
public class Panic extends Error {

    public Panic() {
        super();
    }

    public Panic(String message) {
        super(message);
    }

    public Panic(Throwable cause) {
        super(cause);
    }

    public Panic(String message, Throwable cause) {
        super(message, cause);
    }

    public Panic(Err<?> err) {
        super(err.asException());
    }
}
