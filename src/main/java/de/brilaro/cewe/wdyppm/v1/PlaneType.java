package de.brilaro.cewe.wdyppm.v1;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * The kinds of plane: rectangles of a group where the paper is cut, where the print bleeds and
 * where content is safe from the cut.
 */
public enum PlaneType
{
   SinglePageBleed(PlaneCategory.FULL, PlaneCategory.BLEED),
   SinglePageCut(PlaneCategory.FULL, PlaneCategory.CUT),
   SinglePageSafe(PlaneCategory.FULL, PlaneCategory.SAFE),
   LeftPageBleed(PlaneCategory.LEFT, PlaneCategory.BLEED),
   LeftPageCut(PlaneCategory.LEFT, PlaneCategory.CUT),
   RightPageBleed(PlaneCategory.RIGHT, PlaneCategory.BLEED),
   RightPageCut(PlaneCategory.RIGHT, PlaneCategory.CUT),
   CoverSpineCut(PlaneCategory.SPINE, PlaneCategory.CUT);

   private final Set<PlaneCategory> mCategories;

   PlaneType(PlaneCategory... categories)
   {
      mCategories = EnumSet.copyOf(Arrays.asList(categories));
   }

   public boolean is(PlaneCategory category)
   {
      return mCategories.contains(category);
   }

   /**
    * The type of the name, or null for an unknown name.
    */
   public static PlaneType fromString(String name)
   {
      for (PlaneType t : values())
      {
         if (t.name().equalsIgnoreCase(name))
         {
            return t;
         }
      }
      return null;
   }
}
