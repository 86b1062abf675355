package de.brilaro.cewe.resources;

/**
 * The kinds of addons; the name is the name column of the product data's addon_categories table.
 */
public enum AddonCategory
{
   AdditionalPages1, AdditionalPages2, AdditionalPages4, DesignContent, PortoPostcard,
   WallHolderStandard, WallHolderPremium,
   VideoStorage1Year, VideoStorage3Years, VideoStorage5Years, VideoStorage10Years, VideoStorage30Years;

   public String getName()
   {
      return name();
   }

   /**
    * The category of this name, or null.
    */
   public static AddonCategory fromStringId(String name)
   {
      for (AddonCategory c : values())
      {
         if (c.name().equals(name))
         {
            return c;
         }
      }
      return null;
   }

   /**
    * The additional pages addon that adds pageStep pages at a time (1, 2 or 4); any other step
    * throws IllegalArgumentException.
    */
   public static AddonCategory getAddonPagesForPageStep(int pageStep)
   {
      switch (pageStep)
      {
         case 1:
            return AdditionalPages1;
         case 2:
            return AdditionalPages2;
         case 4:
            return AdditionalPages4;
         default:
            throw new IllegalArgumentException("no additional pages addon for page step " + pageStep);
      }
   }

   public static boolean isWallHolder(AddonCategory c)
   {
      return c == WallHolderStandard || c == WallHolderPremium;
   }
}
