package com.brilaro.wdg;

import de.brilaro.core.text.UtilText;
import de.brilaro.property.Factory;
import de.brilaro.property.Properties;

import java.util.Arrays;

/**
 * Immutable: the matrix array is copied in and out, and width and height are final.
 */
public final class SubBitmapIntrinsics {
    /**
     * Shared instance with a zero matrix and zero size; isEmpty() is true for it.
     */
    public final static SubBitmapIntrinsics EMPTY = new SubBitmapIntrinsics();
    private final float[] mMatrix;
    private final float mWidth;
    private final float mHeight;

    static {
        // The serializer is registered when this class is initialized, which happens after EMPTY
        // has been created.
        Properties.registerSerializer(new IntrinsicSerializer());
    }
    public boolean isEmpty(){
        // Either dimension being zero counts as empty, whatever the matrix holds.
        return mWidth == 0 || mHeight == 0;
    }
    private SubBitmapIntrinsics() {
        // zero matrix and dimension for the EMPTY instance
        mMatrix = new float[9];
        mWidth = 0;
        mHeight = 0;
    }
    public SubBitmapIntrinsics(final float[] matrix, float width, float height) {
        // Arrays.copyOf pads a shorter array with zeros and truncates a longer one, so exactly 9
        // values are always kept. A null array throws.
        mMatrix = Arrays.copyOf(matrix, 9);
        mWidth = width;
        mHeight = height;
    }
    /**
     * @return the the intrinsic width
     */
    public float getWidth() {
        return mWidth;
    }

    /**
     * @return the the intrinsic height
     */
    public float getHeight() {
        return mHeight;
    }

    /**
     * Always returns a freshly allocated matrix
     *
     * @param graphics
     *
     * @return a new matrix instance
     */
    public IMatrix getMatrix(final IGraphics graphics) {
        final IMatrix m = graphics.createMatrix();
        m.setValues(mMatrix);
        return m;
    }

    /**
     * Always clones the matrix
     *
     * @return the matrix values in a new array
     */
    public float[] getMatrix() {
        return Arrays.copyOf(mMatrix, 9);
    }

    /**
     * Copies data
     *
     * @param inOutMatrix
     */
    public void getMatrix(final IMatrix inOutMatrix) {
        inOutMatrix.setValues(mMatrix);
    }

    public void getMatrix(final float[] inOutMatix) {
        // The target array needs room for at least 9 values.
        System.arraycopy(mMatrix, 0, inOutMatix, 0, 9);
    }

    /**
     * Parses the serialized matrix values and the dimension.
     *
     * @param serialized the serialized properties created by {@link #serializeIntrinsics()}
     *
     * @return a fresh SubBitmapIntrinsics instance
     */
    public static SubBitmapIntrinsics parseSerializedIntrinsics(String serialized) {
        // Expects the format written by serializeIntrinsics: 9 matrix values, then width and
        // height, each followed by ';'. Fewer than 11 fields throws
        // ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
        String[] strValues = UtilText.split(serialized, ';');
        float[] fVals = new float[9];
        for (int i = 0; i < 9; i++) {
            fVals[i] = Float.parseFloat(strValues[i]);
        }

        float width = Float.parseFloat(strValues[9]);
        float height = Float.parseFloat(strValues[10]);

        return new SubBitmapIntrinsics(fVals, width, height);
    }

    /**
     * @return in a serialized form to do a fast transfer around the java/native boundary to reduce the pressure.
     */
    @Override
    public String toString() {
        return serializeIntrinsics();
    }

    /**
     * @return in a serialized form to do a fast transfer around the java/native boundary to reduce the pressure.
     */
    public String serializeIntrinsics() {
        return serializeIntrinsics(mMatrix, mWidth, mHeight);
    }

    /**
     * Serializes the given matrix for fast transmission.
     *
     * @param matrix
     * @param mWidth
     * @param mHeight
     *
     * @return the serialized String
     */
    public static String serializeIntrinsics(IMatrix matrix, final float mWidth, final float mHeight) {
        float[] matrixBuffer = new float[9];
        matrix.getValues(matrixBuffer);
        return serializeIntrinsics(matrixBuffer, mWidth, mHeight);
    }

    /**
     * Serializes the given matrix values for fast transmission.
     *
     * @param matrix
     * @param mWidth
     * @param mHeight
     *
     * @return the serialized String
     */
    public static String serializeIntrinsics(final float[] matrix, final float mWidth, final float mHeight) {
        StringBuilder sb = new StringBuilder();
        // Every array element is written, so only a 9-value array yields a string that
        // parseSerializedIntrinsics reads back correctly. Example: identity with 100 x 50 gives
        // "1.0;0.0;0.0;0.0;1.0;0.0;0.0;0.0;1.0;100.0;50.0;".
        for (float v : matrix) {
            sb.append(v);
            sb.append(';');
        }
        // Float.toString output parses back to the same float, so a round trip keeps values
        // exactly.
        sb.append(Float.toString(mWidth)).append(';');
        sb.append(Float.toString(mHeight)).append(';');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubBitmapIntrinsics that = (SubBitmapIntrinsics) o;

        // Float.compare and Arrays.equals treat NaN as equal to itself and 0.0f as different from
        // -0.0f.
        if (Float.compare(that.mHeight, mHeight) != 0) return false;
        if (Float.compare(that.mWidth, mWidth) != 0) return false;
        if (!Arrays.equals(mMatrix, that.mMatrix)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(mMatrix);
        // Here -0.0f compares equal to +0.0f, so both zeros hash to 0. Instances that are equal
        // still share a hash.
        result = 31 * result + (mWidth != +0.0f ? Float.floatToIntBits(mWidth) : 0);
        result = 31 * result + (mHeight != +0.0f ? Float.floatToIntBits(mHeight) : 0);
        return result;
    }

    public final static class EmtpyFactory implements Factory{
        @Override
        public SubBitmapIntrinsics createObject() {
            // Always the shared EMPTY instance, never a new one.
            return EMPTY;
        }
    }

    private static class IntrinsicSerializer implements Properties.PropertyStringSerializer {

        @Override
        public String serialize(Object value) {
            SubBitmapIntrinsics o = (SubBitmapIntrinsics) value;
            return o.serializeIntrinsics();
        }

        @Override
        public SubBitmapIntrinsics deserialize(Class<?> clazz, String value) {
            return parseSerializedIntrinsics(value);
        }

        @Override
        public Class<?> getType() {
            return SubBitmapIntrinsics.class;
        }

        @Override
        public String getId() {
            return "subBitmap";
        }
    }

}
