/*
 * Maps the order_sources element as a list of order sources and finds the one for an input source
 * and delivery type.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "order_sources")
public class OrderSources implements Serializable
{
   @ElementList(entry = "order_source")
   private List<OrderSource> orderSources;

   public List<OrderSource> getOrderSources()
   {
      return orderSources;
   }

   /**
    * The order source of the input source and delivery type, or null.
    */
   public OrderSource get(int inputSource, int deliveryType)
   {
      if (orderSources != null)
      {
         for (OrderSource source : orderSources)
         {
            // The scan is linear and the first match wins; a later duplicate pair is never
            // returned, and a null list yields null.
            if (source.getInputSource() == inputSource && source.getDeliveryType() == deliveryType)
            {
               return source;
            }
         }
      }
      return null;
   }
}
