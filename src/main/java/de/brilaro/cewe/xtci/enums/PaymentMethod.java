package de.brilaro.cewe.xtci.enums;

/**
 * Payment methods known to XTCI.
 */
public enum PaymentMethod
{
   BILL(0), DEBIT_NOTE(1), CREDIT_CARD(2), CASH_ON_DELIVERY(3), PAYPAL(4), ONLINE_TRANSFER(5), PAYMENT_AT_STORE(6), SOFORTUEBERWEISUNG(7), PAYDIREKT(8), PAYU(9), TRUSTLY(10), MOBILE_PAY(11), BRAZILIANCHECKCARD(12);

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
