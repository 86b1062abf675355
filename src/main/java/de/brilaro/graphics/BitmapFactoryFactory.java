package de.brilaro.graphics;

import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.skia.ImageDecoder;

import de.brilaro.core.graphics.Dimension;

import java.io.File;

/**
 * Holds the bitmap factory of the platform.
 */
public final class BitmapFactoryFactory {
    private static final BitmapFactoryFactory sInstance = new BitmapFactoryFactory();

    private final BitmapFactory mFactory = new BitmapFactory();

    private BitmapFactoryFactory() {
    }

    public static BitmapFactoryFactory getInstance() {
        return sInstance;
    }

    public BitmapFactory getBitmapFactory() {
        return mFactory;
    }

    /**
     * Reads image files.
     */
    public static final class BitmapFactory {
        private BitmapFactory() {
        }

        /**
         * Reads only the header of the image file.
         *
         * @param rotated true for the size the image is shown in (its EXIF orientation applied),
         *                false for the size of its pixel data
         */
        public Dimension decodeBitmapSize(String path, boolean rotated) {
            ImageInfo info = ImageDecoder.decodeInfo(new File(path));
            com.brilaro.wdg.Dimension d = rotated ? info.getRotatedSize() : info.getUnrotatedSize();
            return new Dimension(d.getWidth(), d.getHeight());
        }
    }
}
