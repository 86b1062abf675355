package de.brilaro.cewe.xtci.enums;

/**
 * Credit card brands known to XTCI.
 */
public enum CreditCard
{
   VISA(1), MASTERCARD(2), AMERICAN_EXPRESS(3), DINERS(4);

   private final int id;

   CreditCard(int id)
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
   public static CreditCard fromId(int id)
   {
      for (CreditCard v : values())
      {
         if (v.id == id)
         {
            return v;
         }
      }
      return null;
   }
}
