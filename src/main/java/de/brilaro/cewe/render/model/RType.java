package de.brilaro.cewe.render.model;

/**
 * The kinds of render object.
 */
public enum RType
{
   IMAGE, HTML, SVG, DRAWING
}
