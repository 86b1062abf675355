/*
 * Maps the eight EXIF orientation values to a rotation in degrees plus an ImageFlip, and maps back
 * from an EXIF value or from a degree and flip pair. rotate swaps width and height for the 90 and
 * -90 entries, which ImageInfo uses for its rotated size. decodeFromFile and decodeFromStream read
 * the orientation tag through MetaTags and fall back to TopLeftSide on null input, a missing tag
 * or any exception, so none of the lookups return null.
 */
package com.brilaro.wdg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.LoggerFactory;

public enum ImageOrientation {
    TopLeftSide(1, 0, ImageFlip.None),

    TopRightSide(2, 0, ImageFlip.Horizontal),

    BottomRightSide(3, 180, ImageFlip.None),

    BottomLeftSide(4, 0, ImageFlip.Vertical),

    LeftSideTop(5, 90, ImageFlip.Horizontal),

    RightSideTop(6, 90, ImageFlip.None),

    RightSideBottom(7, -90, ImageFlip.Horizontal),

    LeftSideBottom(8, -90, ImageFlip.None);

    private final int rotationDegree;
    private final int exifOrientationValue;
    private final ImageFlip flip;

    ImageOrientation(int exifOrientationValue, int degree, ImageFlip flip) {
        this.exifOrientationValue = exifOrientationValue;
        this.rotationDegree = degree;
        this.flip = flip;
    }

    public int getEXIFOrientationValue() {
        return exifOrientationValue;
    }

    public int getDegree() {
        return rotationDegree;
    }

    /**
     * Only the four entries rotated by 90 or -90 swap the sides, e.g. 4000x3000 with RightSideTop
     * becomes 3000x4000; the others return the same Dimension instance.
     */
    public Dimension rotate(Dimension dims) {
        switch (this) {
            case LeftSideTop:
            case RightSideTop:
            case RightSideBottom:
            case LeftSideBottom:
                return new Dimension(dims.getHeight(), dims.getWidth());
            default:
                return dims;
        }

    }

    public ImageFlip getFlipping() {
        return flip;
    }

    /**
     * Cached once, so lookups avoid the array copy that values() makes on each call.
     */
    private static final ImageOrientation[] tmp = ImageOrientation.values();

    /**
     * Linear search; any value without an entry falls back to TopLeftSide instead of failing.
     */
    public static ImageOrientation fromExif(int exifOriValue) {
        for (ImageOrientation o : tmp) {
            if (o.exifOrientationValue == exifOriValue) {
                return o;
            }
        }

        return ImageOrientation.TopLeftSide;
    }

    /**
     * @param degree one of -270, -180, -90, 0, 90, 180, 270, other values are treated as 0
     */
    public static ImageOrientation fromDegree(int degree, ImageFlip flip) {
        // Java's % keeps the dividend's sign, so -450 gives -90 and 630 gives 270; the switch then
        // folds 270, -180 and -270 into the stored degrees -90, 0, 90 and 180.
        int nDeg = degree % 360;
        switch (nDeg) {
            case -90:
            case 0:
            case 90:
            case 180:
                break;
            case 270:
                nDeg = -90;
                break;
            case -180:
                nDeg = 180;
                break;
            case -270:
                nDeg = 90;
                break;
            default:
                nDeg = 0;
        }

        // First pass needs both parts to match, e.g. 90 with Horizontal gives LeftSideTop.
        for (ImageOrientation o : tmp) {
            if (o.rotationDegree == nDeg && o.flip == flip) {
                return o;
            }
        }

        // Second pass drops the flip, covering pairs with no entry such as 180 with Horizontal,
        // which gives BottomRightSide, or 90 with Vertical, which gives RightSideTop.
        for (ImageOrientation o : tmp) {
            if (o.rotationDegree == nDeg && o.flip == ImageFlip.None) {
                return o;
            }
        }

        return ImageOrientation.TopLeftSide;
    }

    public static ImageOrientation decodeFromFile(String path) {
        if (path == null) {
            return ImageOrientation.TopLeftSide;
        }

        return decodeFromFile(new File(path));
    }

    public static ImageOrientation decodeFromFile(File src) {
        if (src == null) {
            return ImageOrientation.TopLeftSide;
        }

        // Open failures return early, so fin is never null when the finally block below closes it.
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(src);
        } catch (Exception e) {
            LoggerFactory.getLogger(ImageOrientation.class).warn("failed to parse jpeg from file " + src, e);
            return ImageOrientation.TopLeftSide;
        }

        try {
            return decodeFromStream(fin);
        } catch (Exception e) {
            LoggerFactory.getLogger(ImageOrientation.class).warn("failed to parse jpeg from file " + src, e);
            return ImageOrientation.TopLeftSide;
        } finally {
            try {
                fin.close();
            } catch (IOException e1) {
            }
        }
    }

    public static ImageOrientation decodeFromStream(InputStream src) {
        if (src == null) {
            return ImageOrientation.TopLeftSide;
        }

        try {
            // The tag comes back as text; a non-numeric value makes parseInt throw, and the catch
            // below maps that to TopLeftSide.
            String orientation = MetaTags.loadOrientationFromStream(src);
            if (orientation == null) {
                return ImageOrientation.TopLeftSide;
            }
            return ImageOrientation.fromExif(Integer.parseInt(orientation));
        } catch (Exception e) {
            LoggerFactory.getLogger(ImageOrientation.class).warn("failed to parse jpeg from stream " + src, e);
            return ImageOrientation.TopLeftSide;
        }
    }

}
