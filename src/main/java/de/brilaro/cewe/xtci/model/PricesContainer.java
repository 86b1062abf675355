package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

/**
 * A list of prices with lookups by input source, delivery type and quantity.
 */
@Root(name = "prices")
public class PricesContainer implements Serializable
{
   @ElementList(entry = "price")
   private List<Price> prices;

   public List<Price> getPrices()
   {
      return prices;
   }

   /**
    * The base prices of what carries prices: a plain list is its own base prices. A holder of base and
    * discount prices (a transfer) answers with its own.
    */
   public PricesContainer getBasePrices()
   {
      return this;
   }

   /**
    * The discount prices (by quantity), or null: a plain list has none.
    */
   public PricesContainer getDiscountPrices()
   {
      return null;
   }

   /**
    * The first price for the input source and delivery type, or null.
    */
   public Price getPrice(int inputSource, int deliveryType)
   {
      if (prices != null)
      {
         for (Price p : prices)
         {
            if (p.getInputSource() == inputSource && p.getDeliveryType() == deliveryType)
            {
               return p;
            }
         }
      }
      return null;
   }

   /**
    * The price for the input source and delivery type at exactly this quantity step, or null.
    */
   public Price getPrice(int inputSource, int deliveryType, int quantity)
   {
      if (prices != null)
      {
         for (Price p : prices)
         {
            if (p.getInputSource() == inputSource && p.getDeliveryType() == deliveryType && p.getQuantity() == quantity)
            {
               return p;
            }
         }
      }
      return null;
   }
}
