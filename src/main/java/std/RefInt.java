package std;

/**
 * A mutable int holder, for lambdas and out-parameters. The value may be null.
 */
public class RefInt {
    public Integer value;

    public RefInt() {
        this(0);
    }

    public RefInt(Integer value) {
        this.value = value;
    }

    public Integer get() {
        return value;
    }

    public void set(Integer value) {
        this.value = value;
    }

    public void inc() {
        value++;
    }

    public int incrementAndGet() {
        return ++value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
