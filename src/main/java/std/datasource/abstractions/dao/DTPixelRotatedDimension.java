/*
 * Stores an image's width and height as an immutable Dimension inside a DTO field; Dimension
 * compares by both numbers, so fields with equal sizes are equal.
 */
package std.datasource.abstractions.dao;

/**
 * DTO field: the pixel size of an image after its rotation is applied.
 */
public class DTPixelRotatedDimension extends ImmutableDataTransfer<DTPixelRotatedDimension.Dimension> {

    public static final class Dimension {
        private final int mWidth;
        private final int mHeight;

        public Dimension(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Dimension && ((Dimension) o).mWidth == mWidth && ((Dimension) o).mHeight == mHeight;
        }

        @Override
        public int hashCode() {
            // For 4x3 this gives 4*31+3 = 127 and for 3x4 it gives 97, so swapped sizes usually
            // hash apart.
            return mWidth * 31 + mHeight;
        }

        @Override
        public String toString() {
            // Prints as width then height, e.g. 1920x1080.
            return mWidth + "x" + mHeight;
        }
    }

    public DTPixelRotatedDimension(Dimension value) {
        super(value);
    }

    @Override
    public DTPixelRotatedDimension setValue(Dimension value) {
        return new DTPixelRotatedDimension(value);
    }
}
