/*
 * Holds the data one tile displays, fixed at construction: its texts, an image with its own
 * padding, whether that image fills the tile as background, a title color and an enabled flag. It
 * does no layout or drawing itself.
 */
package de.brilaro.cewe.applib.core.ui.model;

import android.graphics.Bitmap;

/**
 * What a tile shows: title, subtitle, price and image, the image's padding, and whether the image
 * fills the tile as its background.
 */
public class Tile {
    private final String mTitle;
    private final String mSubtitle;
    private final String mPrice;
    /**
     * Only the reference is kept, so later changes the owner makes to the bitmap show in this
     * tile.
     */
    private final Bitmap mImage;
    private final boolean mImageAsBackground;
    private final int mTitleColor;
    private final boolean mEnabled;
    private final int mImagePaddingLeft;
    private final int mImagePaddingTop;
    private final int mImagePaddingRight;
    private final int mImagePaddingBottom;

    /**
     * Values are stored as given, with no checks, so null texts or a null image reach whatever
     * displays the tile. The padding arguments come in left, top, right, bottom order.
     */
    public Tile(String title, String subtitle, String price, Bitmap image, boolean imageAsBackground, int titleColor, boolean enabled,
                int imagePaddingLeft, int imagePaddingTop, int imagePaddingRight, int imagePaddingBottom) {
        mTitle = title;
        mSubtitle = subtitle;
        mPrice = price;
        mImage = image;
        mImageAsBackground = imageAsBackground;
        mTitleColor = titleColor;
        mEnabled = enabled;
        mImagePaddingLeft = imagePaddingLeft;
        mImagePaddingTop = imagePaddingTop;
        mImagePaddingRight = imagePaddingRight;
        mImagePaddingBottom = imagePaddingBottom;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public Bitmap getImage() {
        return mImage;
    }

    public boolean isImageAsBackground() {
        return mImageAsBackground;
    }

    public int getTitleColor() {
        return mTitleColor;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public int getImagePaddingLeft() {
        return mImagePaddingLeft;
    }

    public int getImagePaddingTop() {
        return mImagePaddingTop;
    }

    public int getImagePaddingRight() {
        return mImagePaddingRight;
    }

    public int getImagePaddingBottom() {
        return mImagePaddingBottom;
    }
}
