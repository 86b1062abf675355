package de.brilaro.cewe.xtci.enums;

/**
 * How an order reaches the customer: by mail, for pick-up at a store, or printed on site.
 */
public enum DeliveryType
{
   MAIL_ORDER(1), POINT_OF_SALES(2), ON_SITE(3);

   private final int id;

   DeliveryType(int id)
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
   public static DeliveryType fromId(int id)
   {
      for (DeliveryType v : values())
      {
         if (v.id == id)
         {
            return v;
         }
      }
      return null;
   }
}
