package de.brilaro.cewe.xtci.enums;

/**
 * Shipment methods of mail orders.
 */
public enum ShipmentMethod
{
   STANDARD_DELIVERY(1), EXPRESS_DELIVERY(2), PICKUP_POINT(3);

   private final int id;

   ShipmentMethod(int id)
   {
      this.id = id;
   }

   public int getId()
   {
      return id;
   }

   /**
    * True for a method that delivers to a pickup point rather than to an address.
    */
   public boolean arePickupPointsAvailable()
   {
      return this == PICKUP_POINT;
   }

   /**
    * Returns the constant with the given XTCI id, or null for an unknown id.
    */
   public static ShipmentMethod fromId(int id)
   {
      for (ShipmentMethod v : values())
      {
         if (v.id == id)
         {
            return v;
         }
      }
      return null;
   }
}
