package std;

/**
 * A mutable reference holder, for lambdas and out-parameters.
 */
public class RefObject<T> {
    public T value;

    public RefObject() {
    }

    public RefObject(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
