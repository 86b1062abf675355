package de.brilaro.cewe.xtci.enums;

/**
 * Online bank transfer methods known to XTCI.
 */
public enum OnlineTransferMethod
{
   SOFORT(1), GIROPAY(2), IDEAL(3);

   private final int id;

   OnlineTransferMethod(int id)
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
   public static OnlineTransferMethod fromId(int id)
   {
      for (OnlineTransferMethod v : values())
      {
         if (v.id == id)
         {
            return v;
         }
      }
      return null;
   }
}
