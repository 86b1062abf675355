package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * How long an article takes to arrive for a delivery type, in days ("3" or a range "3-5"), and
 * whether that is the express shipping (1) or not (0).
 */
@Root(name = "shipping_time")
public class ShippingTime implements Serializable
{
   @Attribute(name = "delivery_type")
   private int deliveryType;

   @Attribute(name = "express")
   private int express;

   @Attribute(name = "days")
   private String days;

   public int getDeliveryType()
   {
      return deliveryType;
   }

   public int getExpress()
   {
      return express;
   }

   public String getDays()
   {
      return days;
   }
}
