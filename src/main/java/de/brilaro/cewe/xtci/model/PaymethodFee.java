/*
 * Maps a paymethod_fee element: the payment method id as a string attribute, and its base_prices
 * as a price container with lookups by input source, delivery type and quantity.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * The fee of a payment method.
 */
@Root(name = "paymethod_fee")
public class PaymethodFee implements Serializable
{
   /**
    * This id is a string while PayMethod ids are ints, so matching a fee to a method needs a
    * conversion.
    */
   @Attribute(name = "paymethod_id")
   private String payMethodId;

   @Element(name = "base_prices")
   private PricesContainer basePrices;

   public String getPayMethodId()
   {
      return payMethodId;
   }

   public void setPayMethodId(String payMethodId)
   {
      this.payMethodId = payMethodId;
   }

   public PricesContainer getBasePrices()
   {
      return basePrices;
   }

   public void setBasePrices(PricesContainer basePrices)
   {
      this.basePrices = basePrices;
   }
}
