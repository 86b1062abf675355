package de.brilaro.cewe.xtci;

/**
 * Keyaccounts the app names directly (multicustomer and the on-site shop of the test setup).
 */
public enum XTCIKeyaccount
{
   DE_MC(1000), DE_SC_OFS(1001);

   private final int id;

   XTCIKeyaccount(int id)
   {
      this.id = id;
   }

   public int getId()
   {
      return id;
   }
}
