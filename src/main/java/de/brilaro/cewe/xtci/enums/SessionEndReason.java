package de.brilaro.cewe.xtci.enums;

/**
 * Why a session ended, as reported to XTCI.
 */
public enum SessionEndReason
{
   ORDERED(0), CANCELLED(1), OTHERS(2), BLANK(3), PAYMENT(4), PERSONAL(5), TIME(6), UPLOAD(7);

   private final int id;

   SessionEndReason(int id)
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
   public static SessionEndReason fromId(int id)
   {
      for (SessionEndReason v : values())
      {
         if (v.id == id)
         {
            return v;
         }
      }
      return null;
   }
}
