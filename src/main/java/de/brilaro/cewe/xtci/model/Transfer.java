/*
 * Maps one transfer element through the reflection serializer: id, group, name and model come from
 * attributes, and the base and discount prices from nested child elements. It extends
 * PricesContainer and overrides getBasePrices and getDiscountPrices to hand out those nested
 * containers. Code that reads prices through a PricesContainer reference therefore gets this
 * transfer's own base_prices and discount_prices. The setters let an instance be built in code as
 * well as read from XML.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * A transfer (how the order data reaches the lab) of one shipping group.
 */
@Root(name = "transfer")
public class Transfer extends PricesContainer implements Serializable
{
   @Attribute(name = "id")
   private int id;

   @Attribute(name = "group")
   private int group;

   @Attribute(name = "name")
   private String name;

   /**
    * The transfer model (see TransferModel): with 2 (on site) the prices come from the article's
    * transfer prices.
    */
   @Attribute(name = "model")
   private int model;

   @Element(name = "base_prices")
   private PricesContainer basePrices;

   @Element(name = "discount_prices")
   private PricesContainer discountPrices;

   public int getId()
   {
      return id;
   }

   public void setId(int id)
   {
      this.id = id;
   }

   public int getGroup()
   {
      return group;
   }

   public void setGroup(int group)
   {
      this.group = group;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public int getModel()
   {
      return model;
   }

   public void setModel(int model)
   {
      this.model = model;
   }

   /**
    * Returns the separately stored discount_prices element, which is itself a PricesContainer, so
    * prices nest one level below the transfer.
    */
   @Override
   public PricesContainer getDiscountPrices()
   {
      return discountPrices;
   }

   public void setDiscountPrices(PricesContainer discountPrices)
   {
      this.discountPrices = discountPrices;
   }

   @Override
   public PricesContainer getBasePrices()
   {
      return basePrices;
   }

   public void setBasePrices(PricesContainer basePrices)
   {
      this.basePrices = basePrices;
   }
}
