package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * A way of ordering the keyaccount offers: an input source with a delivery type, and the payment
 * methods permitted for it (none listed: no restriction).
 */
@Root(name = "order_source")
public class OrderSource implements Serializable
{
   @Attribute(name = "input_source")
   private int inputSource;

   @Attribute(name = "delivery_type")
   private int deliveryType;

   @ElementList(entry = "permitted_paymethod")
   private List<InnerElementInt> permittedPayMethods;

   public int getInputSource()
   {
      return inputSource;
   }

   public int getDeliveryType()
   {
      return deliveryType;
   }

   public List<InnerElementInt> getPermittedPayMethods()
   {
      return permittedPayMethods;
   }

   /**
    * The ids of the permitted payment methods; empty when none are listed.
    */
   public int[] getPermittedPayMethodsAsArray()
   {
      if (permittedPayMethods == null)
      {
         return new int[0];
      }
      int[] ids = new int[permittedPayMethods.size()];
      for (int i = 0; i < ids.length; i++)
      {
         ids[i] = permittedPayMethods.get(i).getValue();
      }
      return ids;
   }
}
