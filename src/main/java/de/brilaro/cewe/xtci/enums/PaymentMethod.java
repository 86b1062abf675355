package de.brilaro.cewe.xtci.enums;

/**
 * Payment methods known to XTCI, by the order server's pay method ids.
 */
public enum PaymentMethod
{
   BILL(3), DEBIT_NOTE(2), CREDIT_CARD(1), CASH_ON_DELIVERY(8), PAYPAL(14), ONLINE_TRANSFER(9), PAYMENT_AT_STORE(0), SOFORTUEBERWEISUNG(18), PAYDIREKT(24), PAYU(16), TRUSTLY(17), MOBILE_PAY(30), BRAZILIANCHECKCARD(19);

   private final int id;

   PaymentMethod(int id)
   {
      this.id = id;
   }

   public int getId()
   {
      return id;
   }

   /**
    * True for a method that the user completes in the payment provider's web form after the
    * order (cards and online payments), so each shipping group is paid on its own.
    */
   public boolean isFormbased()
   {
      switch (this)
      {
         case BILL:
         case DEBIT_NOTE:
         case CASH_ON_DELIVERY:
         case PAYMENT_AT_STORE:
            return false;
         default:
            return true;
      }
   }

   /**
    * Returns the constant with the given XTCI id, or null for an unknown id.
    */
   public static PaymentMethod fromId(int id)
   {
      for (PaymentMethod v : values())
      {
         if (v.id == id)
         {
            return v;
         }
      }
      return null;
   }
}
