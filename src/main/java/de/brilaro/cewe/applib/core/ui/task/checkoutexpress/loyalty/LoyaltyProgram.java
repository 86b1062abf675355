package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty;

import de.brilaro.cewe.applib.core.R;

/**
 * The loyalty programs the checkout knows, by the id of their XTCI loyalty partner, with the name
 * shown for them.
 */
public enum LoyaltyProgram
{
   PAYBACK("payback", R.string.checkout_loyalty_program_payback);

   private final String partnerId;
   private final int nameRes;

   LoyaltyProgram(String partnerId, int nameRes)
   {
      this.partnerId = partnerId;
      this.nameRes = nameRes;
   }

   /**
    * The program of the loyalty partner (id compared ignoring case), else the fallback.
    */
   public static LoyaltyProgram findProgram(String partnerId, LoyaltyProgram fallback)
   {
      for (LoyaltyProgram program : values())
      {
         if (program.partnerId.equalsIgnoreCase(partnerId))
         {
            return program;
         }
      }
      return fallback;
   }

   public int getNameRes()
   {
      return nameRes;
   }
}
