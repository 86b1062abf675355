/*
 * Holds one mutable long in a public field, letting a lambda or callee update a value its caller
 * reads afterwards; the no-argument constructor starts at zero.
 */
package std;

/**
 * A mutable long holder, for lambdas and out-parameters.
 */
public class RefLong {
    public long value;

    public RefLong() {
    }

    public RefLong(long value) {
        this.value = value;
    }

    public long get() {
        return value;
    }

    public void set(long value) {
        this.value = value;
    }

    public void inc() {
        value++;
    }

    public void add(long delta) {
        value += delta;
    }

    public long incrementAndGet() {
        return ++value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
