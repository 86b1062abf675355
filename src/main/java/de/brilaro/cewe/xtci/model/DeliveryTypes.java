/*
 * Wraps the "delivery_type" children of a "delivery_types" element as a list of DeliveryType
 * objects.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

@Root(name = "delivery_types")
public class DeliveryTypes implements Serializable
{
   @ElementList(entry = "delivery_type")
   private List<DeliveryType> deliveryTypes;

   /**
    * Returns the stored list itself, so edits by callers show in this object.
    */
   public List<DeliveryType> getDeliveryTypes()
   {
      return deliveryTypes;
   }

   public void setDeliveryTypes(List<DeliveryType> deliveryTypes)
   {
      this.deliveryTypes = deliveryTypes;
   }
}
