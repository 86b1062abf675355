package com.brilaro.wdg;

/**
 * A color filter which maps each pixel through a 4x5 color matrix.
 */
public interface IColorMatrixColorFilter extends IColorFilter {
}
