package de.brilaro.cewe.xtci.enums;

/**
 * Kinds of discount prices the XTCI price list can carry; the id is the price's type attribute.
 */
public enum DiscountType
{
   QUANTITY("quantity"), QUANTITY_FOR_TRANSFER("quantity_for_transfer"), INHERITED_FOR_ADDONS("inherited_for_addons"), THRESHOLD_FOR_TRANSFER("threshold_for_transfer");

   private final String id;

   DiscountType(String id)
   {
      this.id = id;
   }

   public String getId()
   {
      return id;
   }

   /**
    * Returns the constant with the given XTCI id, or null for an unknown id.
    */
   public static DiscountType fromId(String id)
   {
      for (DiscountType v : values())
      {
         if (v.id.equals(id))
         {
            return v;
         }
      }
      return null;
   }
}
