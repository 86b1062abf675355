package de.brilaro.cewe.prints.util;

import com.brilaro.wdg.IMatrix;

import de.brilaro.core.math.Vec2f;

/**
 * Matrix and size arithmetic for placing a photo within a print.
 */
class UtilWdgMath {

    private UtilWdgMath() {
    }

    /**
     * Appends (pre-concatenates) to result a matrix given in another unit: other works in a space of
     * otherDimension, result in one of dimension; both spaces cover the same area.
     */
    static void matrixConcatOtherDensity(IMatrix result, Vec2f dimension, IMatrix other, Vec2f otherDimension) {
        float sx = dimension.x / otherDimension.x;
        float sy = dimension.y / otherDimension.y;
        result.preScale(sx, sy);
        result.preConcat(other);
        result.preScale(1f / sx, 1f / sy);
    }

    /**
     * Appends (pre-concatenates) to result the scale that makes content of contentSize cover all of
     * frameSize (keeping its proportions), centered on it.
     */
    static void matrixFitOutsideCenter(IMatrix result, Vec2f contentSize, Vec2f frameSize) {
        float scale = Math.max(frameSize.x / contentSize.x, frameSize.y / contentSize.y);
        result.preTranslate((frameSize.x - contentSize.x * scale) / 2f, (frameSize.y - contentSize.y * scale) / 2f);
        result.preScale(scale, scale);
    }

    /**
     * The largest size of the proportions of dim that fits into maxSize.
     */
    static Vec2f dimFitInside(Vec2f dim, Vec2f maxSize) {
        return dim.mul(Math.min(maxSize.x / dim.x, maxSize.y / dim.y));
    }
}
