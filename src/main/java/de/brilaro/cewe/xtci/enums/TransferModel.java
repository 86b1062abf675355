package de.brilaro.cewe.xtci.enums;

/**
 * How the order data is transferred to the lab.
 */
public enum TransferModel
{
   UPLOAD(1), ON_SITE(2);

   private final int id;

   TransferModel(int id)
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
   public static TransferModel fromId(int id)
   {
      for (TransferModel v : values())
      {
         if (v.id == id)
         {
            return v;
         }
      }
      return null;
   }
}
