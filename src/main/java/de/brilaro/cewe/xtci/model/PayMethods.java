/*
 * Maps the paymethods element, whose paymethod children become the list of accepted payment
 * methods; the list has no initializer, so it is null until set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

@Root(name = "paymethods")
public class PayMethods implements Serializable
{
   @ElementList(entry = "paymethod")
   private List<PayMethod> paymethods;

   public List<PayMethod> getPaymethods()
   {
      return paymethods;
   }

   public void setPaymethods(List<PayMethod> paymethods)
   {
      this.paymethods = paymethods;
   }
}
