package com.renreria.ink.rasterization;

/** How the inside of a stroke is filled. */
public abstract class StrokeBrush {
}
