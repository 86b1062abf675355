package de.brilaro.cewe.xtci.enums;

/**
 * Which keyaccounts a keyaccount listing returns.
 */
public enum KeyaccountsVisibility
{
   ALL(0), VISIBLE(1), HIDDEN(2);

   private final int id;

   KeyaccountsVisibility(int id)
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
   public static KeyaccountsVisibility fromId(int id)
   {
      for (KeyaccountsVisibility v : values())
      {
         if (v.id == id)
         {
            return v;
         }
      }
      return null;
   }
}
