/*
 * A value type for one way to pay: the method plus, where needed, the card or the online transfer
 * method. Equality and the hash cover all three fields, so CartState's payment sets treat two
 * equal combinations as one.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;

/**
 * A way to pay that the checkout offers: the method and, where the method needs one, the card or
 * the online transfer method.
 */
public class Payment
{
   private final PaymentMethod        mMethod;
   private final CreditCard           mCreditCard;
   private final OnlineTransferMethod mOnlineTransferMethod;

   public Payment(PaymentMethod method, CreditCard creditCard, OnlineTransferMethod onlineTransferMethod)
   {
      mMethod = method;
      mCreditCard = creditCard;
      mOnlineTransferMethod = onlineTransferMethod;
   }

   public PaymentMethod getMethod()
   {
      return mMethod;
   }

   public CreditCard getCreditCard()
   {
      return mCreditCard;
   }

   public OnlineTransferMethod getOnlineTransferMethod()
   {
      return mOnlineTransferMethod;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof Payment))
      {
         return false;
      }
      Payment other = (Payment) o;
      // The fields are enums, so == compares them, and two nulls count as equal.
      return mMethod == other.mMethod && mCreditCard == other.mCreditCard
             && mOnlineTransferMethod == other.mOnlineTransferMethod;
   }

   @Override
   public int hashCode()
   {
      // A null field adds 0, so a payment with all three fields null hashes to 0, matching the
      // null handling of equals.
      int result = mMethod != null ? mMethod.hashCode() : 0;
      result = 31 * result + (mCreditCard != null ? mCreditCard.hashCode() : 0);
      return 31 * result + (mOnlineTransferMethod != null ? mOnlineTransferMethod.hashCode() : 0);
   }
}
