package std;

/**
 * The unit value: a result that carries no value holds NIL.
 */
public enum None {
    NIL;

    @Override
    public String toString() {
        return "None";
    }
}
