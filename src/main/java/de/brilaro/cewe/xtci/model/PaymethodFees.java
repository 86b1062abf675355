/*
 * Maps the paymethod_fees element of a price list; each paymethod_fee child becomes one entry of
 * the list, read or replaced through the getter and setter.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

@Root(name = "paymethod_fees")
public class PaymethodFees implements Serializable
{
   @ElementList(entry = "paymethod_fee")
   private List<PaymethodFee> paymethodFee;

   public List<PaymethodFee> getPaymethodFee()
   {
      return paymethodFee;
   }

   public void setPaymethodFee(List<PaymethodFee> paymethodFee)
   {
      this.paymethodFee = paymethodFee;
   }
}
