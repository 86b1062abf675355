package de.brilaro.cewe.xtci.enums;

/**
 * XTCI shipping groups; articles and transfers of the same group ship together. Group 23 holds the on-site (instant) prints.
 */
public enum ShippingGroup
{
   PHOTOBOOK(1), POSTCARD(2), ON_SITE(23);

   private final int id;

   ShippingGroup(int id)
   {
      this.id = id;
   }

   public int getId()
   {
      return id;
   }

   /**
    * Returns the constant with the given XTCI id, or null for an unknown id.
    */
   public static ShippingGroup fromId(int id)
   {
      for (ShippingGroup v : values())
      {
         if (v.id == id)
         {
            return v;
         }
      }
      return null;
   }
}
