/*
 * Maps a shipment_method_fee element: the shipment method id as a string attribute and the base
 * prices, the same shape as a payment method fee.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * The fee of a shipment method.
 */
@Root(name = "shipment_method_fee")
public class ShipmentMethodFee implements Serializable
{
   @Attribute(name = "shipment_method_id")
   private String shipmentMethodId;

   /**
    * Look up a fee with getPrice on this container; it returns null when no price matches the
    * input source and delivery type.
    */
   @Element(name = "base_prices")
   private PricesContainer basePrices;

   public String getShipmentMethodId()
   {
      return shipmentMethodId;
   }

   public void setShipmentMethodId(String shipmentMethodId)
   {
      this.shipmentMethodId = shipmentMethodId;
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
