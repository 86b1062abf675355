package std;

import java.util.Arrays;

/**
 * An immutable array of floats.
 */
public final class ArrayFloat {

    private final float[] mValues;

    private ArrayFloat(float[] values) {
        mValues = values;
    }

    public static ArrayFloat fromValues(float... values) {
        return new ArrayFloat(values.clone());
    }

    public int size() {
        return mValues.length;
    }

    /**
     * Copies the values into dest, which must be at least size() long.
     */
    public void getValues(float[] dest) {
        System.arraycopy(mValues, 0, dest, 0, mValues.length);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayFloat && Arrays.equals(mValues, ((ArrayFloat) o).mValues);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mValues);
    }

    @Override
    public String toString() {
        return Arrays.toString(mValues);
    }
}
