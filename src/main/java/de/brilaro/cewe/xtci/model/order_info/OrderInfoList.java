/*
 * Maps an orderinfolist element: an order_id attribute and a list of orderinfo entries, each with
 * a status and a timestamp attribute. Only the entry list and each entry's status have getters;
 * the order id and the timestamps are mapped but no getter here reads them.
 */
package de.brilaro.cewe.xtci.model.order_info;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * The XTCI server's status of an order: one entry per state the order has gone through.
 */
@Root(name = "orderinfolist")
public class OrderInfoList implements Serializable
{
   @Root(name = "orderinfo")
   public static class OrderInfo implements Serializable
   {
      /**
       * Kept as raw text; nothing here maps it to fixed constants.
       */
      @Attribute(name = "status")
      private String status;

      @Attribute(name = "timestamp")
      private String timestamp;

      public String getStatus()
      {
         return status;
      }
   }

   @Attribute(name = "order_id")
   private String orderId;

   @ElementList(entry = "orderinfo")
   private List<OrderInfo> orderInfos;

   public List<OrderInfo> getOrderInfos()
   {
      return orderInfos;
   }
}
