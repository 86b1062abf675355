package de.brilaro.cewe.wdyppm.v1;

/**
 * What a sub group's areas are for.
 */
public enum SubGroupCategory
{
   /** The user may select and change the areas. */
   EDITABLE,
   /** The areas are part of the product's artwork. */
   ARTWORK
}
