package de.brilaro.cewe.resources;

/**
 * A colour chosen for a project element, as ARGB.
 */
public class CWColor
{
   private final int color;

   public CWColor(int color)
   {
      this.color = color;
   }

   public int getColor()
   {
      return color;
   }
}
