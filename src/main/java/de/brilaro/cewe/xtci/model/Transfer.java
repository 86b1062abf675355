package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * A transfer (how the order data reaches the lab) of one shipping group.
 */
@Root(name = "transfer")
public class Transfer implements Serializable
{
   @Attribute(name = "id")
   private int id;

   @Attribute(name = "group")
   private int group;

   @Attribute(name = "name")
   private String name;

   @Element(name = "base_prices")
   private PricesContainer basePrices;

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

   public PricesContainer getBasePrices()
   {
      return basePrices;
   }

   public void setBasePrices(PricesContainer basePrices)
   {
      this.basePrices = basePrices;
   }
}
