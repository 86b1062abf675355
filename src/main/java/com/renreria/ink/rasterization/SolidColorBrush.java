package com.renreria.ink.rasterization;

/** Fills strokes with the paint's color. */
public class SolidColorBrush extends StrokeBrush {
}
