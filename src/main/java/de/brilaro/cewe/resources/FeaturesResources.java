package de.brilaro.cewe.resources;

import std.Features;

/**
 * Switchable features of the resources; all off unless switched on.
 */
public enum FeaturesResources implements Features.Feature
{
   /**
    * Filter layouts with the wiz database of the "cw" data source instead of H2 and the layout
    * metas.
    */
   USE_WIZ_DB_LAYOUT_FILTER;

   @Override
   public boolean isActive()
   {
      return Features.isActive(this);
   }
}
