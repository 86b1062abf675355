/*
 * Maps the shipment_method_fees element of a price list; each shipment_method_fee child becomes
 * one list entry, and with no initializer the list is null until set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

@Root(name = "shipment_method_fees")
public class ShipmentMethodFees implements Serializable
{
   @ElementList(entry = "shipment_method_fee")
   private List<ShipmentMethodFee> shipmentMethodFee;

   public List<ShipmentMethodFee> getShipmentMethodFee()
   {
      return shipmentMethodFee;
   }

   public void setShipmentMethodFee(List<ShipmentMethodFee> shipmentMethodFee)
   {
      this.shipmentMethodFee = shipmentMethodFee;
   }
}
