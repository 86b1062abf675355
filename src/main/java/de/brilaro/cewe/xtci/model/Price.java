package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * One price in cent, valid for an input source and a delivery type; discount prices also carry the quantity (step), the discount type and the price level.
 */
@Root(name = "price")
public class Price implements Serializable
{
   @Attribute(name = "price")
   private int price;

   @Attribute(name = "input_source")
   private int inputSource;

   @Attribute(name = "delivery_type")
   private int deliveryType;

   @Attribute(name = "quantity")
   private int quantity;

   @Attribute(name = "type")
   private String type;

   @Attribute(name = "level")
   private int level;

   /**
    * For on-site transfers: the transfer price of the first unit and of each further one.
    */
   @Attribute(name = "transfer_base_price")
   private int transferBasePrice;

   @Attribute(name = "transfer_unit_price")
   private int transferUnitPrice;

   public int getPrice()
   {
      return price;
   }

   public int getInputSource()
   {
      return inputSource;
   }

   public int getDeliveryType()
   {
      return deliveryType;
   }

   public int getQuantity()
   {
      return quantity;
   }

   public String getType()
   {
      return type;
   }

   public int getLevel()
   {
      return level;
   }

   public int getTransferBasePrice()
   {
      return transferBasePrice;
   }

   public int getTransferUnitPrice()
   {
      return transferUnitPrice;
   }
}
